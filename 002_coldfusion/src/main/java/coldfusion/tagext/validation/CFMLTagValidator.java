/*
 * Holds the validation rules for one tag, configured through setters: a context rule, an attribute
 * configuration that may depend on a switch attribute, and per-attribute type validators. The
 * runtime overload of validateAttrConfiguration throws IllegalSwitchValueException at once. The
 * TagNode methods instead hand each problem to a ValidationResultCollector and carry on. Attribute
 * values are checked only when EvaluateEngine can reduce them to a constant string; otherwise they
 * are left for runtime.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.EvaluateEngine;
import coldfusion.compiler.ExprNode;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.validation.ArgumentAttributeIllegalvalueException;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.compiler.validation.ParseExceptionWrapper;
import coldfusion.compiler.validation.ValidationResultCollector;
import coldfusion.runtime.TagNodeWrapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

public class CFMLTagValidator implements Serializable {
	private String _tagName;
	private TagContextRule _contextRule;
	private TagAttrConfiguration _attrConfig;
	/**
	 * Maps attribute names to CFTypeValidator. getAttrConstraint lowercases its key, so entries
	 * must be stored in lowercase to be found.
	 */
	private Map _attrConstraints;
	private Boolean _allowOtherAttrs = Boolean.FALSE;
	// superfluous attributes are not allowed by default
	private Boolean _allowSuperfluousAttrs = Boolean.FALSE;

	public void setTagName(String tagName) {
		_tagName = tagName;
	}

	public String getTagName() {
		return _tagName;
	}

	public void setContextRule(TagContextRule contextRule) {
		_contextRule = contextRule;
	}

	public void setAttrConfiguration(TagAttrConfiguration attrConfig) {
		_attrConfig = attrConfig;
	}

	public void setAttrConstraints(Map attrConstraints) {
		_attrConstraints = attrConstraints;
	}

	public CFTypeValidator getAttrConstraint(String attrName) {
		return (CFTypeValidator) _attrConstraints.get(attrName.toLowerCase());
	}

	public void setAllowOtherAttributes(boolean allowOtherAttrs) {
		_allowOtherAttrs = allowOtherAttrs ? Boolean.TRUE : Boolean.FALSE;
	}

	public void setAllowSuperfluousAttrs(boolean allowSuperfluousAttrs) {
		_allowSuperfluousAttrs = allowSuperfluousAttrs ? Boolean.TRUE : Boolean.FALSE;
	}

	public boolean allowOtherAttributes() {
		return _allowOtherAttrs.booleanValue();
	}

	/**
	 * The switch value is lowercased before the lookup, so the configured switch values must be
	 * lowercase; for example, "Update" matches an entry "update". A matching value hands the
	 * attributes to the configuration's own validate. A null or unknown value throws, naming
	 * calledName when one is given and the tag name otherwise.
	 */
	public void validateAttrConfiguration(String switchValue, Collection attributes, String calledName) {
		if (_attrConfig == null)
			return;
		String switchAttribute = _attrConfig.getSwitchAttribute();
		Collection switchValueSet = _attrConfig.getSwitchValues();
		// validate if the switch check successful
		if (switchValue != null && switchValueSet.contains(switchValue.toLowerCase())) {
			_attrConfig.validate(_tagName, switchValue, attributes, _allowSuperfluousAttrs.booleanValue(), null, null);
		} else {
			if (calledName == null) {
				throw new IllegalSwitchValueException(_tagName, switchAttribute, switchValue, switchValueSet);
			} else {
				throw new IllegalSwitchValueException(calledName, switchAttribute, switchValue, switchValueSet);
			}
		}
	}

	/**
	 * validate the attribute configuration of the tag
	 * 
	 */
	public void validateAttrConfiguration(TagNode tagNode, ValidationResultCollector collector, boolean superfluous) {
		if (_attrConfig == null)
			return;
		// Stays null unless the configuration is switched. The caller's superfluous flag is ORed
		// with this validator's own setting.
		String switchValue = null;

		if (_attrConfig.isSwitched()) {
			// this call will try to get the value of the switch attribute and
			// perform validation, also fill in the switchValue
			switchValue = validateSwitchedAttribute(tagNode, collector);
		}
		_attrConfig.validate(tagNode, collector, switchValue, superfluous || _allowSuperfluousAttrs.booleanValue());
	}

	/**
	 * Resolves the switch attribute's value at compile time. An attribute that fails to parse is
	 * reported and then treated as absent, so its default is still tried. A constant value is
	 * checked against the switch set, and an invalid value is still returned after its error is
	 * collected. A non-constant value marks the attribute for runtime validation and yields null.
	 * An absent attribute yields its constraint's default, or a missing-switch error is reported.
	 */
	private String validateSwitchedAttribute(TagNode tagNode, ValidationResultCollector collector) {
		String switchValue = null;
		CFMLValidationException error = null;
		boolean runtimeValidation = false;
		String switchAttribute = _attrConfig.getSwitchAttribute();
		Collection switchValueSet = _attrConfig.getSwitchValues();

		ExprNode attrNode = null;
		try {
			attrNode = tagNode.getAttrNode(switchAttribute);
		} catch (ParseException parseEx) {
			if (parseEx instanceof CFMLValidationException) {
				if (!((Object) tagNode instanceof TagNodeWrapper)) {
					((CFMLValidationException) parseEx).setLineNumbers(tagNode);
				}
				collector.collectValidationResult((CFMLValidationException) parseEx);
			} else {
				error = new ParseExceptionWrapper(parseEx);
				error.setLineNumbers(parseEx.getLine(), parseEx.getLine());
				collector.collectValidationResult(error);
			}
		}

		if (attrNode != null) {
			// get the switched attribute node's value
			try {
				switchValue = EvaluateEngine._String(attrNode);
			} catch (Exception ex) {
				// can not get the value of the node
				tagNode.prepareRuntimeAttrValidation(switchAttribute);
				runtimeValidation = true;
			}

			if (runtimeValidation)
				return null;

			// if it is a constant expression, validate the value
			if (switchValue == null || !switchValueSet.contains(switchValue.toLowerCase())) {
				// error, not good switch value
				IllegalSwitchValueException e = new IllegalSwitchValueException(_tagName, switchAttribute, switchValue,
						switchValueSet);
				// TagNodeWrapper nodes get no line numbers in the switch checks; other nodes get
				// the position of the attribute or tag.
				if (!((Object) tagNode instanceof TagNodeWrapper)) {
					((CFMLValidationException) (Object) e).setLineNumbers(attrNode);
				}
				collector.collectValidationResult((CFMLValidationException) (Object) e);
			}
		} else {
			// check if the switch attribute has a default value
			CFTypeValidator validator = getAttrConstraint(switchAttribute);
			if (validator.getDefault() != null) {
				switchValue = validator.getDefault().toString();
			} else {
				error = new IllegalSwitchedAttrConfigException(_tagName, switchAttribute);
				if (!((Object) tagNode instanceof TagNodeWrapper)) {
					error.setLineNumbers(tagNode);
				}
				collector.collectValidationResult(error);
			}
		}
		return switchValue;
	}

	/**
	 * validate the context of the tag, for example: </cfcase></cfcase> <cfcase>
	 * 
	 * @param tagNode
	 * @param collector
	 */
	public void validateTagContext(TagNode tagNode, ValidationResultCollector collector) {
		if (_contextRule != null)
			_contextRule.validate(tagNode, collector);
	}

	/**
	 * Checks every attribute the tag declares. A name list or attribute node that fails to parse
	 * is reported at the tag's position and skipped, while the remaining attributes are still
	 * checked.
	 */
	public void validateAttrConstraint(TagNode tagNode, ValidationResultCollector collector) {
		Enumeration attrNames = null;
		CFMLValidationException error = null;
		try {
			attrNames = tagNode.getAttrNames();
		} catch (ParseException ex) {
			error = new ParseExceptionWrapper(ex);
			error.setLineNumbers(tagNode);
			collector.collectValidationResult(error);
		}
		if (attrNames != null) {
			while (attrNames.hasMoreElements()) {
				String attrName = attrNames.nextElement().toString();
				ExprNode attrNode = null;
				try {
					attrNode = tagNode.getAttrNode(attrName);
				} catch (ParseException ex) {
					error = new ParseExceptionWrapper(ex);
					error.setLineNumbers(tagNode);
					collector.collectValidationResult(error);
				}

				if (attrNode != null) {
					validateAttrConstraint(attrName, attrNode, collector);
				}
			}
		}
	}

	/**
	 * If EvaluateEngine cannot turn the expression into a string, the method returns with nothing
	 * collected. A CFTypeValidationException becomes an IllegalAttributeValueException whose text
	 * joins the validator's message and detail, placed at the expression's lines.
	 */
	public void validateAttrConstraint(String attrName, ExprNode primaryexpr, ValidationResultCollector collector) {
		String attrValue = null;
		try {

			attrValue = EvaluateEngine._String(primaryexpr);

		} catch (Exception ex) {
			// non-constant values cannot be checked at compile time
			return;
		}

		CFTypeValidator validator = getAttrConstraint(attrName);

		if (validator != null) {

			try {
				validator.validate(attrValue);

			} catch (CFTypeValidationException ex) {
				IllegalAttributeValueException e = new IllegalAttributeValueException(_tagName, attrName,
						ex.getMessage() + ex.getDetail());
				((CFMLValidationException) (Object) e).setLineNumbers(primaryexpr);
				collector.collectValidationResult((CFMLValidationException) (Object) e);
			}
		}
	}

	/**
	 * Reports an error whenever the tag has no attributecollection attribute; an attribute that is
	 * present is not evaluated here.
	 */
	public void validateArgumentAttributeContraint(TagNode tagNode, ValidationResultCollector collector) {
		ExprNode attrNode = tagNode.getAttrNode("attributecollection");
		if (attrNode == null) {
			collector.collectValidationResult(
					(CFMLValidationException) (Object) new ArgumentAttributeIllegalvalueException(_tagName));
		}
	}
}
