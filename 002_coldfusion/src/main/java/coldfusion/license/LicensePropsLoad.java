/*
 * Reads an integer constant from the compiled class AX inside a jar, using BCEL to parse the class
 * file without loading it.
 */
package coldfusion.license;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;

public class LicensePropsLoad {

    /**
     * Uses randomJar when it is non-empty, otherwise the first file in libPath whose name contains
     * cf-lib, in the order listFiles returns. Any failure gives 0: no jar found, an empty
     * randomJar, a missing class or field, or a non-integer constant.
     */
    protected int load(String  libPath, String randomJar) {

        File files = new File(libPath);
        String jarFile = null;
        ConstantValue val = null;
        try {
           
            if (randomJar == null) {
                FilenameFilter fileNameFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.contains("cf-lib")) {
                            return true;
                        }
                        return false;
                    }
                };

                File[] jarFiles = files.listFiles(fileNameFilter);

                if (jarFiles != null && jarFiles.length > 0) {
                    jarFile = jarFiles[0].toString();
                }
            } else if (randomJar != null && randomJar.length() > 0) {
                jarFile = randomJar;
            }

            JavaClass javaClass = null;
            ClassParser parser = new ClassParser(jarFile, "AX.class");
            javaClass = parser.parse();
            Field[] fields = javaClass.getFields();

            // If several fields have names containing licensetype, the last one wins.
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().contains("licensetype")) {
                    val = fields[i].getConstantValue();
                }
            }

            // With no matching field val stays null, so this throws and the method returns 0.
            return Integer.parseInt(val.toString());

        } catch (NumberFormatException e) {
           return 0;
        }
        catch (IOException e) {
            return 0;
        }
        catch (Exception e) {
            return 0;
        }
    }
}
