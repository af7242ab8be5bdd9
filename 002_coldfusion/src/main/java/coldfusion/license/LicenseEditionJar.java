/*
 * Builds with BCEL a public class holding one public static final int field set to the edition,
 * and writes it as the only entry of a jar with an empty manifest. If writing fails, the partial
 * jar is deleted and its time is left alone.
 */
package coldfusion.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

/**
 * Writes the edition into the cf-lib jar: class AX with the constant licensetype, which
 * LicensePropsLoad reads back. The jar takes the licence file's time.
 */
final class LicenseEditionJar {

    private LicenseEditionJar() {
    }

    static void write(int edition, File licenseFile, String jarPath) {
        ClassGen cGen = new ClassGen("coldfusion.license.AX", "java.lang.Object", "AX.java", Const.ACC_PUBLIC, null);
        FieldGen fg = new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC | Const.ACC_FINAL, Type.INT, "licensetype", cGen.getConstantPool());
        // setInitValue gives the field a ConstantValue attribute, so it is a compile-time constant
        // and the class needs no static initializer.
        fg.setInitValue(edition);
        cGen.addField(fg.getField());
        File jar = new File(jarPath);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest())) {
            out.putNextEntry(new JarEntry("AX.class"));
            out.write(cGen.getJavaClass().getBytes());
            out.closeEntry();
        } catch (IOException e) {
            jar.delete();
            return;
        }
        // This runs only after the stream has closed without error.
        jar.setLastModified(licenseFile.lastModified());
    }
}
