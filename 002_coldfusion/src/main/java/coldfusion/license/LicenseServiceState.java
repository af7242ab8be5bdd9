/*
 * Mutable holder for license state: evaluation lengths, the property sets, the license object, the
 * evaluation, expiry and extension flags, and the install and expiry dates. Most members are plain
 * getters and setters; only the two property setters copy their input.
 */
package coldfusion.license;

import java.util.Calendar;
import java.util.Properties;

public class LicenseServiceState {

    /**
     * Defaults to 30 days until set; the enterprise count below starts at 0.
     */
    private int _evalDays = 30;

    private int _entEvalDays = 0;

    /**
     * Both property sets stay null until their setters run.
     */
    private Properties _hiddenProps = null;

    private Properties _props = null;

    private License _license = null;

    private boolean _eval = false;

    private boolean _isExpireSN = false;

    private boolean _expired = false;

    private boolean _isExt = false;

    private Calendar _installDate = null;

    private Calendar _expDate = null;

    private Calendar _SNExpDate = null;

    public int get_evalDays() {
        return _evalDays;
    }
    public void set_evalDays(int _evalDays) {
        this._evalDays = _evalDays;
    }
    public int get_entEvalDays() {
        return _entEvalDays;
    }
    public void set_entEvalDays(int _entEvalDays) {
        this._entEvalDays = _entEvalDays;
    }
    public Properties get_hiddenProps() {
        return _hiddenProps;
    }
    public void set_hiddenProps(Properties _hiddenProps) {
        // Copying into a new Properties keeps later changes to the caller's object out of this
        // state, and a null argument throws from putAll. The getter returns the internal copy
        // itself, so edits made through it do stick.
        this._hiddenProps = new Properties();
        this._hiddenProps.putAll(_hiddenProps);
    }
    public Properties get_props() {
        return _props;
    }
    public void set_props(Properties _props) {
        // Copies the same way as set_hiddenProps, so a null argument also throws here.
        this._props = new Properties();
        this._props.putAll(_props);
    }
    public License get_license() {
        return _license;
    }
    public void set_license(License _license) {
        this._license = _license;
    }
    public boolean is_eval() {
        return _eval;
    }
    public void set_eval(boolean _eval) {
        this._eval = _eval;
    }
    public boolean is_isExpireSN() {
        return _isExpireSN;
    }
    public void set_isExpireSN(boolean _isExpireSN) {
        this._isExpireSN = _isExpireSN;
    }
    public boolean is_expired() {
        return _expired;
    }
    public void set_expired(boolean _expired) {
        this._expired = _expired;
    }
    public boolean is_isExt() {
        return _isExt;
    }
    public void set_isExt(boolean _isExt) {
        this._isExt = _isExt;
    }
    public Calendar get_installDate() {
        return _installDate;
    }
    /**
     * Calendars are stored and returned as the same objects, unlike the properties, so changing
     * one from outside also changes this state.
     */
    public void set_installDate(Calendar _installDate) {
        this._installDate = _installDate;
    }
    public Calendar get_expDate() {
        return _expDate;
    }
    public void set_expDate(Calendar _expDate) {
        this._expDate = _expDate;
    }
    public Calendar get_SNExpDate() {
        return _SNExpDate;
    }
    public void set_SNExpDate(Calendar _SNExpDate) {
        this._SNExpDate = _SNExpDate;
    }

}
