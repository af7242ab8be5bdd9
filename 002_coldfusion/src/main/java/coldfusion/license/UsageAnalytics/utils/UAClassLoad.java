/*
 * Parses the UA.class entry of the jar at randomJar with BCEL and returns the constant values of
 * its fields whose names contain "Logs", ordered by each name's numeric prefix. Any failure, such
 * as a missing entry or a non-numeric prefix, yields null instead of an exception, and no matching
 * field yields an empty array.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;

public class UAClassLoad {
	
	// Reads the constant values of the UA class fields whose names contain "Logs", ordered by the chunk number that starts each field name
	protected String[] load(String libPath, String randomJar) {
            new File(libPath);
            String jarFile = null;
            ConstantValue val = null;
            try {
            	jarFile = randomJar;
            	JavaClass javaClass = null;
            	// ClassParser takes the archive path and an entry name, so UA.class must sit at
            	// the root of the jar.
            	ClassParser parser = new ClassParser(jarFile, "UA.class");
                javaClass = parser.parse();
                Field[] fields = javaClass.getFields();
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < fields.length; i++) {
                        if (fields[i].getName().contains("Logs")) {
                                // A matching field without a ConstantValue attribute makes
                                // getConstantValue return null. The toString call then throws into
                                // the catch-all, so the whole result becomes null.
                                map.put(fields[i].getName(), fields[i].getConstantValue().toString());
                        }
                }

                // The TreeMap orders values by the chunk number that starts each field name, so
                // 2Logs comes before 10Logs.
                TreeMap<String, String> sorted = new TreeMap<String,String>(Comparator.comparingLong((String name) -> Long.parseLong(name.substring(0, name.indexOf("Logs")))));
                // Names with equal prefixes, such as 2Logs and 02Logs, compare as one key, so only
                // one of their values survives; which one depends on HashMap iteration order.
                sorted.putAll(map);
                ArrayList<String> logData = new ArrayList<>();
                for(Map.Entry<String,String> entry : sorted.entrySet()) {
                	logData.add(entry.getValue());
                }
               
                String[] arr = new String[logData.size()];
                arr = logData.toArray(arr);
                return arr;
            } catch (NumberFormatException e) {
                return null;
            } catch (IOException e) {
                return null;
            } catch (Exception e) {
            	return null;
            }

	}
}
