/*
 * Builds a class coldfusion.license.GP in memory with BCEL, holding one public static final long
 * gpTime set to the given start time. generate writes it under a temporary
 * coldfusion/coldfusion/GP folder next to jarPath and packs that folder's files into the jar at
 * jarPath. It then copies cfusion.jar's modification time onto the jar and deletes the temporary
 * tree. createJarArchive reads the static libRoot, so generate must set it first; GCProps reads
 * the constant back.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

public class GenerateGPClass {

    private static int BUFFER_SIZE = 10240;
    /**
     * Shared static state: set by generate and read by createJarArchive for entry timestamps, so
     * concurrent generate calls for different jars would overwrite each other's value.
     */
    private static String libRoot = null;

    public static void generate(long startTime, String jarPath) {

        ClassGen cGen = new ClassGen("coldfusion.license.GP", "java.lang.Object", "GP.java", Constants.ACC_PUBLIC, null);
        ConstantPoolGen cPoolGen = cGen.getConstantPool();
        FieldGen fg = new FieldGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC | Constants.ACC_FINAL,
                Type.LONG, "gpTime", cPoolGen);
        fg.setInitValue(startTime);
        cGen.addField(fg.getField());

        Path filePath = Paths.get(jarPath);
        // The temporary class tree and cfusion.jar are both looked up in the directory containing
        // the target jar.
        libRoot = filePath.getParent().toString();

        String LicClass = libRoot + "/coldfusion/coldfusion/GP/GP.class";
        JavaClass ja = cGen.getJavaClass();
        try {
            ja.dump(LicClass);
        }
        catch (IOException e) {

        }

        try {
            File folder = new File(libRoot + "/coldfusion/coldfusion/GP");
            File[] filesToJar = folder.listFiles();
            File archiveFile = new File(jarPath);
            // The jar's timestamp is aligned and the temporary tree removed only when archiving
            // finished without an exception; all errors here and in dump are silently ignored.
            boolean jarCreated = createJarArchive(archiveFile,filesToJar);
            if(jarCreated){
                archiveFile.setLastModified(new File(libRoot + "/cfusion.jar").lastModified());
                FileUtils.deleteDirectoryRecusrively(libRoot + "/coldfusion");
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Writes each regular file in tobeJared as a root-level entry named by its bare file name,
     * stamped with cfusion.jar's modification time. Returns false if any exception occurred.
     */
    protected static boolean createJarArchive(File archiveFile, File[] tobeJared) {
        int exception =0;
        try {
            byte buffer[] = new byte[BUFFER_SIZE];

            FileOutputStream stream = new FileOutputStream(archiveFile);
            JarOutputStream out = new JarOutputStream(stream, new Manifest());


            for (int i = 0; i < tobeJared.length; i++) {

                // Null entries, files that vanished and subdirectories are skipped, so only plain
                // files reach the jar.
                if (tobeJared[i] == null || !tobeJared[i].exists()  || tobeJared[i].isDirectory()) // Just in case...
                    continue;


                JarEntry jarAdd = new JarEntry(tobeJared[i].getName());
                jarAdd.setTime(new File(libRoot + "/cfusion.jar").lastModified());
                out.putNextEntry(jarAdd);


                FileInputStream in = new FileInputStream(tobeJared[i]);
                // Copies in BUFFER_SIZE chunks; read returns -1 at end of file, which the <= 0
                // test also catches.
                while (true) {
                    int nRead = in.read(buffer, 0, buffer.length);
                    if (nRead <= 0)
                        break;

                    out.write(buffer, 0, nRead);
                }
                in.close();
            }

            out.close();
            stream.close();
        }
        catch(Exception ex)
        {
            exception++;
        }
        if (exception == 0)
            return true;
        else
            return false;
    }
}
