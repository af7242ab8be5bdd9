/*
 * Builds a class coldfusion.license.UsageAnalytics.utils.UA in memory with BCEL. It holds a long
 * constant seqNo and one String constant per log entry, and it is packed into a jar the same way
 * as the GP class. generate writes UA.class under a temporary coldfusion/coldfusion/cfUA folder
 * inside classFilepath and jars that folder's files to jarPath. It then copies cfusion.jar's
 * timestamp onto the jar and deletes the temporary tree. createJarArchive depends on the static
 * libRoot that generate sets beforehand.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

public class GenerateUAClass {

    private static int BUFFER_SIZE = 10240;
    /**
     * Set by generate and read by createJarArchive, so archive entry timestamps come from the
     * cfusion.jar in the most recently generated classFilepath.
     */
    private static String libRoot = null;


    protected static void generate(long sequenceNo,String[] logData,
                                String classFilepath,String jarPath){
        ClassGen cGen = new ClassGen("coldfusion.license.UsageAnalytics.utils.UA",
                "java.lang.Object", "UA.java", Constants.ACC_PUBLIC, null);
        ConstantPoolGen cPoolGen = cGen.getConstantPool();
        FieldGen fg = new FieldGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC
                | Constants.ACC_FINAL, Type.LONG, "seqNo", cPoolGen);
        fg.setInitValue(sequenceNo);
        cGen.addField(fg.getField());

        // Field names are the index followed by "Logs": for logData {"a", "b"} the class gets
        // seqNo, 0Logs = "a" and 1Logs = "b". A name starting with a digit is legal in a class
        // file but cannot be written in Java source, so readers must use reflection or a
        // class-file parser.
        for (int i = 0; i < logData.length; i++) {
            FieldGen fgObject = new FieldGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC
                    | Constants.ACC_FINAL, Type.STRING, i+ "Logs", cPoolGen);
            fgObject.setInitValue(logData[i]);
            cGen.addField(fgObject.getField());
        }

        // Unlike the GP generator, the given directory itself is the root, not the parent of
        // jarPath.
        libRoot = classFilepath;
        String LicClass = libRoot + "/coldfusion/coldfusion/cfUA/UA.class";
        JavaClass ja = cGen.getJavaClass();

        try {
            ja.dump(LicClass);
        } catch (IOException e) {
        }

        try {

            File folder = new File(libRoot + "/coldfusion/coldfusion/cfUA");
            File[] filesToJar = folder.listFiles();

            File archiveFile = new File(jarPath);
            boolean jarCreated = createJarArchive(archiveFile, filesToJar);
            // Only a fully successful archive triggers the timestamp copy and the removal of the
            // temporary tree; any failure here or in dump is silently ignored.
            if (jarCreated) {
                archiveFile.setLastModified(new File(libRoot + File.separator
                        + "cfusion.jar").lastModified());
                FileUtils.deleteDirectoryRecusrively(libRoot + "/coldfusion");
            }

        }
        catch (Exception ex) {

        }
    }
    /**
     * Packs each regular file of tobeJared as a root-level entry named by its bare file name.
     * Returns true only if no exception was thrown during the whole write.
     */
    protected static boolean createJarArchive(File archiveFile, File[] tobeJared) {
        int exception = 0;
        try {
            byte buffer[] = new byte[BUFFER_SIZE];

            FileOutputStream stream = new FileOutputStream(archiveFile);
            JarOutputStream out = new JarOutputStream(stream, new Manifest());


            for (int i = 0; i < tobeJared.length; i++) {

                if (tobeJared[i] == null || !tobeJared[i].exists()
                        || tobeJared[i].isDirectory()) // Just in case...
                    continue;


                JarEntry jarAdd = new JarEntry(tobeJared[i].getName());
                // Each entry gets cfusion.jar's modification time, so the jar's contents carry the
                // same date as that file.
                jarAdd.setTime(new File(libRoot + "/cfusion.jar").lastModified());
                out.putNextEntry(jarAdd);


                FileInputStream in = new FileInputStream(tobeJared[i]);
                // Copies in BUFFER_SIZE chunks until read reports end of file with -1.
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
        catch (Exception ex)
        {
            exception++;
        }
        if (exception == 0)
            return true;
        else
            return false;
    }


}
