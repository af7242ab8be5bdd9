/*
 * Reads back the long constant gpTime from a GP.class entry inside a jar, the layout that
 * GenerateGPClass writes. It uses BCEL to parse the class without loading it, and returns 0
 * whenever the jar, entry, field or number cannot be found or parsed.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;

public class GCProps {

    public long load(String libPath, String randomJar)
    {
        File files = new File(libPath);
        String jarFile = null;
        ConstantValue val=null;
        try
        {
            // With no jar given, the first file listed in libPath whose name contains "cf-libgp"
            // is used; listFiles guarantees no order, so several matches make the choice
            // unpredictable.
            if(randomJar == null) {
                FilenameFilter fileNameFilter = new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        if(name.contains("cf-libgp")) {
                            return true;
                        }
                        return false;
                    }
                };
                File[] jarFiles = files.listFiles(fileNameFilter);
                if(jarFiles != null && jarFiles.length > 0) {
                    jarFile = jarFiles[0].toString();
                }
            }
            else if(randomJar != null && randomJar.length() > 0) {
                jarFile = randomJar;
            }

            JavaClass javaClass = null;
            // The entry name "GP.class" matches the root-level entry GenerateGPClass creates,
            // since it names entries by bare file name.
            ClassParser parser = new ClassParser(jarFile, "GP.class");
            javaClass = parser.parse();
            Field[] fields=javaClass.getFields();
            for (int i = 0; i < fields.length; i++) {
                // Every field whose name contains gpTime is checked and the last one wins; with
                // none, val stays null and the resulting exception returns 0.
                if (fields[i].getName().contains("gpTime")){
                    val = fields[i].getConstantValue();

                }
            }
            return Long.parseLong(val.toString());
        }catch(NumberFormatException e){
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
