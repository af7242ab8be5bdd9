/*
 * Copies local or VFS files into S3 objects through JetS3t. copyFile(File, VFile) is the main
 * entry point. An S3 source is copied server-side with its metadata carried over and a content
 * type guessed from the destination name. Any other source is uploaded, either as a single put or,
 * above SIMPLE_UPLOADER_MAX_FILE_SIZE megabytes, as a multipart upload. On both paths, bookkeeping
 * metadata is stripped from the model and the metadata is marked complete.
 */
package coldfusion.vfs.s3;

import coldfusion.store.S3StoreService;
import coldfusion.store.StoreService;
import coldfusion.util.MimeTypeUtils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileContent;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.MultipartUtils;
import org.jets3t.service.utils.ServiceUtils;

public class S3FileUploadUtil {
    /**
     * Header-style keys dropped from a source's metadata map before it is applied to the
     * destination, so values such as the source's ETag or length are not copied across.
     */
    private static final String[] ignoreKeys = {
                                "Date",
                                "date",
                                "ETag",
                                "etag",
                                "content_language",
                                "content_length",
                                "id-2",
                                "last_modified",
                                "owner",
                                "request-id"};
    
    /**
     * Threshold in whole megabytes; files larger than this go through MultipartUtils.
     */
    public static int SIMPLE_UPLOADER_MAX_FILE_SIZE = 5;
    public static void copyFile(String source, VFile dest) throws IOException {
        // Resolves the path through VFSFileFactory and copies whatever File it returns.
        File dataFile = VFSFileFactory.getFileObject(source);
        copyFile( dataFile, dest );
    }
    public static void copyFile(File dataFile, VFile dest) throws IOException {
        // The destination must be backed by an S3FileObject, or the cast fails.
        S3FileObject fo = (S3FileObject) dest.getFileObject();
        S3FileObject s3File = fo;
        // A destination not yet in S3 gets a fresh local object to carry its key.
        if ( s3File.getS3Object() == null ) {
            s3File.createS3Object();
        }
        S3Object s3Object = s3File.getS3Object();

        try {
            String mimeType = getMimeType( dest.getName() );
            // Server-side copy path: the source's metadata is read through the S3 store service,
            // cleaned and given the guessed type. It is then set as attributes on the destination
            // before the copy.
            if ((dataFile instanceof VFile) && ((VFile) dataFile).getFileObject() instanceof S3FileObject) {
                S3StoreService storeService = (S3StoreService) StoreService.getStoreService("s3");
                Map metadataMap = storeService.getMetadata(null, (VFile) dataFile, false);
                cleanMetadata( metadataMap );
                if ( mimeType != null ) {
                    metadataMap.put("Content-Type", mimeType);
                }
                setMetadata( s3File, metadataMap );
                copyFile((S3FileObject) ((VFile) dataFile).getFileObject(), s3Object, s3File.getS3Service());
            } else {
                if ( mimeType != null ) {
                    s3Object.setContentType( mimeType );
                }
                // Null bucket and false are passed, so the name-based guess above is not repeated
                // and the upload uses the object's own bucket name.
                copyFile(dataFile, s3Object, s3File.getS3Service(), null, false);
            }
        } catch (Exception e) {
            // Errors become an IOException that joins the message with the S3 error message when
            // the cause is a ServiceException.
            String errMsg = e.getMessage();
            errMsg = errMsg == null ? "" : errMsg + " ";
            if ( e instanceof ServiceException ) {
                errMsg += ((ServiceException) e).getErrorMessage();
            }
            throw new IOException( errMsg );
        }
    }
    
    private static void copyFile(S3FileObject src, S3Object dest, S3Service service) throws ServiceException {
        // The true flag makes the copy use the destination object's metadata rather than the
        // source's.
        service.copyObject(src.getBucketName(), src.getS3Key(), dest.getBucketName(), dest, true);
        cleanMetadata(dest);
        dest.setMetadataComplete( true );
    }

    /**
     * Matching is exact-case, hence both "Date" and "date" in the list.
     */
    private static void cleanMetadata(Map map) {
        for ( String key : ignoreKeys ) {
            if ( map.containsKey( key ) ) {
                map.remove( key );
            }
        }
    }


    private static void setMetadata(S3FileObject fileObject, Map metadata) {
        try {
            FileContent content = fileObject.getContent();
            if (metadata != null) {
                Iterator keys = metadata.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Double-underscore keys are skipped, so they are not set on the destination.
                    if (key.startsWith("__")) {
                        continue;
                    }
                    Object value = metadata.get(key);
                    content.setAttribute(key, value);
                }
            }
        } catch (Exception e) {
            throw new StoreService.StoreOperationException(e);
        }
    }

    /**
     * Tries MimeTypeUtils first and falls back to the JDK probe. Any error, such as an invalid
     * path, yields null.
     */
    public static String getMimeType(String name) {
        try {
            String mime = MimeTypeUtils.guessMimeType(name);
            if (mime != null) {
                return mime;
            }
            return Files.probeContentType(Paths.get(name));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Public form that also guesses the content type from the key.
     */
    public static void copyFile(File source, S3Object s3Object, S3Service service, S3Bucket bucket) throws Exception {
        copyFile(source, s3Object, service, bucket, true);
    }

    private static void copyFile(File source, S3Object s3Object, S3Service service, S3Bucket bucket, boolean guessMimeType) throws Exception {
        s3Object.setContentLength( source.length() );
        if (guessMimeType) {
            String contentType = s3Object.getContentType();
            // Only an unset or generic type is replaced, e.g. an object typed
            // application/octet-stream gets whatever type its key suggests.
            if ((contentType == null) || contentType.equals("application/octet-stream")) {
                String mimeType = getMimeType(s3Object.getKey());
                if ((mimeType != null) && (contentType == null || !mimeType.equals(contentType))) {
                    s3Object.setContentType( mimeType );
                }
            }
        }
        // This stream is used only to compute the MD5 hash; the upload data is supplied separately
        // below.
        InputStream is = VFSFileFactory.getInputStream(source);
        
        if(source instanceof coldfusion.vfs.VFile){
            // VFile sources are supplied as a RepeatableVFileInputStream, and plain files by path.
            s3Object.setDataInputStream(new RepeatableVFileInputStream((coldfusion.vfs.VFile) source));
        } else {
            s3Object.setDataInputFile(source);
        }
        try {
            if (is != null) {
                // If MD5 is unavailable, the hash is left unset.
                s3Object.setMd5Hash(ServiceUtils.computeMD5Hash(is));
            }
        } catch (NoSuchAlgorithmException e) {
        }
        
        // Cleaned before sending and again after the transfer, before the metadata is marked
        // complete.
        cleanMetadata(s3Object);
        // Integer division decides the path: a 5.9 MB file gives 5, which is not above 5, so it
        // uses a single put; a 6 MB file gives 6 and goes multipart.
        if (source.length() / (1024 * 1024) > SIMPLE_UPLOADER_MAX_FILE_SIZE) {
            MultipartUtils mpUtils = new MultipartUtils();
            List list = new ArrayList(); list.add(s3Object);
            mpUtils.uploadObjects(s3Object.getBucketName(), service, list, null);
        } else {
            // A supplied bucket object is used if present; otherwise the bucket name stored on the
            // object.
            if (bucket != null) {
                service.putObject( bucket, s3Object );
            } else {
               service.putObject( s3Object.getBucketName(), s3Object );
            }
        }
        cleanMetadata( s3Object );
        s3Object.setMetadataComplete( true );
    }
   
    /**
     * Removes keys from the object model; unlike the map version, this covers the
     * double-underscore keys and "last-modified".
     */
    private static void cleanMetadata(S3Object s3Obj) {
        if ( s3Obj != null ) {
            s3Obj.removeMetadata("Date");
            s3Obj.removeMetadata("last-modified");
            s3Obj.removeMetadata("etag");
            s3Obj.removeMetadata("__complete__");
            s3Obj.removeMetadata("__service__");
            s3Obj.removeMetadata("__http__");
            s3Obj.removeMetadata("__user__");
        }
    }
}
