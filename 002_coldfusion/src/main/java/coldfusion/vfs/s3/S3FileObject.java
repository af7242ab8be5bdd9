/*
 * Exposes one key inside one S3 bucket as a Commons VFS file object, using the JetS3t S3Service
 * and bucket taken from the owning S3FileSystem. An empty key stands for the bucket itself, so
 * most operations branch on key length: the empty key gets bucket-level calls for create, delete,
 * ACL and metadata, and any other key gets object-level calls. Bucket and object details are
 * cached in fields. doAttach fills them lazily, and refreshBucket pushes a found bucket back into
 * the file system. Writes go through S3OutputStream on a locally built S3Object, and listings
 * resolve each returned key back through the file system.
 */
package coldfusion.vfs.s3;

import coldfusion.security.ESAPIUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageOwner;

public class S3FileObject extends AbstractFileObject {

    private S3Service s3Service;
    private S3FileName rootName;
    private String s3Key;
    /**
     * Object details from the last getObjectDetails or getObject call, or a locally built object.
     * Null means the key was not found or not yet attached, and exists, delete and rename all rely
     * on that.
     */
    private S3Object s3Obj;
    /**
     * Null until refreshBucket finds the bucket, and reset to null when checkBucketExists or
     * doDelete sees it gone.
     */
    private S3Bucket bucket;
    private final String bucketName;
    private static final boolean cached = true;

    /**
     * Double-underscore keys that doGetAttributes removes before returning metadata.
     */
    private static final Set<String> ignoreAttributeKeys = new HashSet<String>(Arrays.asList("__service__", "__complete__", "__http__", "__user__"));

    public S3FileObject(final AbstractFileName name, final S3FileSystem fs, S3FileName rootName) {
        super(name, fs);
        this.rootName = rootName;
        s3Service = fs.getS3Service();
        this.bucket = fs.getBucket();
        this.bucketName = fs.getBucketName();

        // Strips one leading slash, so path "/photos/a.jpg" becomes key "photos/a.jpg" and the
        // root path "/" becomes the empty key that stands for the bucket.
        String path = name.getPath();
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        this.s3Key = path;

        // Folder names get a trailing slash, e.g. "photos" becomes "photos/", matching the prefix
        // form used when listing; the empty root key is left alone.
        if (!s3Key.equals("") && !s3Key.endsWith("/") && (getName() != null) && (getName().getType().equals(FileType.FOLDER))) {
            s3Key += "/";
        }
    }

    public String getS3Key() {
        return s3Key;
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * Loads the bucket on first use and returns null if it still cannot be found.
     */
    public StorageOwner getOwner() {
        if (bucket == null) {
            refreshBucket();
        }

        if (bucket != null) {
            return bucket.getOwner();
        } else {
            return null;
        }
    }

    public String getBucketLocation() {
        if (bucket == null) {
            refreshBucket();
        }

        if (bucket != null) {
            String location = bucket.getLocation();
            // A bucket with no recorded location is reported as "US".
            return location == null ? "US" : location;
        } else {
            return null;
        }
    }

    @Override
    protected void doAttach() throws Exception {
        // A cached bucket is only re-checked for deletion, while a missing one is looked up
        // afresh.
        if (bucket == null) {
            refreshBucket();
        } else {
            checkBucketExists();
        }

        // Object details are fetched at most once per instance. An S3 error leaves s3Obj null,
        // which exists reads as not found.
        if (s3Key.length() > 0 && bucket != null && (s3Obj == null)) {
            try {
                s3Obj = s3Service.getObjectDetails(bucket, s3Key);
            } catch (S3ServiceException e) {
            }
        }
    }

    /**
     * Clears the cached bucket when S3 no longer returns it. A service error keeps the cache as it
     * is.
     */
    private void checkBucketExists() {
        try {
            S3Bucket bucket = s3Service.getBucket(bucketName);
            if (bucket == null) {
                //the bucket has been deleted
                this.bucket = null;
            }
        } catch (S3ServiceException e) {
        }
    }

    /**
     * Looks up the bucket by name and fills in its location if unknown. If getBucket does not
     * return it but it is accessible, a bare S3Bucket is used. A found bucket is stored on the
     * S3FileSystem. A ServiceException ends the lookup silently.
     */
    private void refreshBucket() {
        try {
            bucket = s3Service.getBucket(bucketName);
            if ((bucket != null) && (!bucket.isLocationKnown())) {
                bucket.setLocation(s3Service.getBucketLocation(bucketName));
            }
            if (bucket == null && s3Service.isBucketAccessible(bucketName)) { //the bucket may be accessible even if getBucket did not return it
                bucket = new S3Bucket(bucketName);
            }
            if (bucket != null) {
                ((S3FileSystem) getFileSystem()).setBucket(bucket);
            }
        } catch (ServiceException e) {
        }
    }

    @Override
    protected FileType doGetType() throws Exception {
        // The type comes from the file name alone, with no S3 call, and a missing name counts as a
        // file.
        if (getName() != null) {
            return getName().getType();
        } else {
            return FileType.FILE;
        }
    }

    @Override
    public FileObject[] getChildren() throws FileSystemException {
        // Without a cached bucket, listing fails as if this were not a folder; other errors are
        // wrapped in FileSystemException.
        if (bucket == null) {
            throw new FileSystemException("vfs.provider/list-children-not-folder.error", getName());
        } else {
            try {
                return doListChildrenResolved();
            } catch (final Exception e) {
                throw new FileSystemException(e);
            }
        }
    }

    @Override
    public String[] doListChildren() throws Exception {
        // The root lists the whole bucket with a null prefix. Otherwise the key is used as a
        // prefix ending in '/', e.g. "photos" lists under "photos/". The null delimiter means keys
        // nested at every depth are returned.
        String prefix = s3Key.length() == 0 ? null : (s3Key.endsWith("/") ? s3Key : s3Key + "/");
        S3Object[] objects = s3Service.listObjects(this.bucket, prefix, null);
        String[] children = new String[objects.length];

        for (int i = 0; i < objects.length; i++) {
            S3Object object = objects[i];
            // Full keys are returned, not names relative to this folder.
            children[i] = object.getKey();
        }
        return children;
    }

    public FileObject[] doListChildrenResolved() throws Exception {
        String prefix = s3Key.length() == 0 ? null : (s3Key.endsWith("/") ? s3Key : s3Key + "/");
        S3Object[] objects = s3Service.listObjects(this.bucket, prefix, null);
        FileObject[] children = new FileObject[objects.length];

        for (int i = 0; i < objects.length; i++) {
            S3Object object = objects[i];
            // Each key is URL-encoded, and '+' is turned into %20 so spaces stay spaces in the
            // path, e.g. "my file.txt" resolves as "my%20file.txt".
            children[i] = getFileSystem().resolveFile(ESAPIUtils.encodeForURL(object.getKey(), false).replace("+", "%20"));
        }
        return children;
    }

    @Override
    public FileObject[] findFiles(final FileSelector selector) throws FileSystemException {
        ArrayList list = new ArrayList();
        // Delegates to the three-argument form and copies the collected matches into an array.
        findFiles(selector, true, list);
        return (FileObject[]) (FileObject[]) list.toArray(new FileObject[list.size()]);
    }

    @Override
    public void findFiles(final FileSelector selector, final boolean depthwise, final List selected) throws FileSystemException {
        // One select-info object is reused for each child, with the file system root as base
        // folder.
        S3FileSelectInfo info = new S3FileSelectInfo(this.getFileSystem().getRoot());

        // Candidates are the prefix listing from getChildren, which already holds nested keys. No
        // recursion is done here and depthwise is not consulted.
        FileObject[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            FileObject child = children[i];
            info.setFile(child);

            try {
                if (selector.includeFile(info)) {
                    selected.add(child);
                }
            } catch (Exception e) {
                throw new FileSystemException(e);
            }
        }

    }

    @Override
    protected long doGetContentSize() throws Exception {
        // -1 means unknown size when no object details are attached.
        return s3Obj != null ? s3Obj.getContentLength() : -1;
    }

    @Override
    protected InputStream doGetInputStream() throws Exception {
        // Fetches the full object and replaces the cached details with a fresh copy. Without a
        // cached bucket, the bucket name is used instead.
        if (this.bucket != null) {
            s3Obj = s3Service.getObject(this.bucket, s3Key);
        } else {
            s3Obj = s3Service.getObject(bucketName, s3Key);
        }
        return s3Obj.getDataInputStream();
    }

    @Override
    public boolean delete() throws FileSystemException {
        // Any failure is reported as false rather than thrown.
        try {
            this.doDelete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void doDelete() throws Exception {
        // An attached object is deleted by key. Only the root (empty key) deletes the whole
        // bucket, clearing it here and on the file system. A non-root key with no attached object
        // does nothing.
        if (s3Obj != null) {
            s3Service.deleteObject(this.bucket, s3Key);
            s3Obj = null;
        } else if (s3Key.length() == 0) {
            s3Service.deleteBucket(this.bucket);
            this.bucket = null;
            ((S3FileSystem) getFileSystem()).setBucket(null);
        }
    }

    @Override
    protected void doRename(FileObject newfile) throws Exception {
        // Renames only to another S3FileObject and only if this source was found; otherwise
        // nothing happens.
        if (s3Obj != null && newfile instanceof S3FileObject) {
            S3FileObject destination = (S3FileObject) newfile;

            // Attaches the destination so an existing target object is reused; otherwise a new
            // S3Object is built to carry the new key.
            destination.doAttach();
            if (destination.s3Obj == null) {
                destination.createS3Object();
            }

            //Rename src s3Object
            s3Service.renameObject(this.bucket.getName(), this.s3Key, destination.s3Obj);
            // The source no longer exists under its old key.
            this.s3Obj = null;
        }
    }

    @Override
    public void createFolder() throws FileSystemException {
        // Only the root with no cached bucket creates anything: it creates the bucket and reloads
        // it. Other keys are left untouched.
        if (s3Key.length() == 0 && this.bucket == null) {
            try {
                s3Service.createBucket(bucketName);
                refreshBucket();
            } catch (S3ServiceException e) {
                throw new FileSystemException(e);
            }
        }
    }

    protected void doCreateFolder() throws Exception {
        // An attached object is marked as a directory by its content type and uploaded again;
        // otherwise the bucket is created.
        if (s3Obj != null) {
            s3Obj.setContentType("application/x-directory");
            s3Service.putObject(this.bucket, s3Obj);
        } else {
            s3Service.createBucket(this.bucketName);
        }
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception {
        // Returns -1 when no object details are attached, including for the root.
        if (s3Obj != null) {
            return s3Obj.getLastModifiedDate().getTime();
        } else {
            return -1;
        }
    }

    @Override
    protected boolean doSetLastModifiedTime(final long modtime) {
        try {
            // Only changes the cached S3Object, with nothing sent to S3. True is returned even
            // when there is no object.
            if (s3Obj != null) {
                s3Obj.setLastModifiedDate(new Date(modtime));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected Map doGetAttributes() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Objects report their metadata and the root reports bucket metadata; anything else gives
        // an empty map.
        if ((s3Key.length() > 0) && s3Obj != null) {
            map.putAll(s3Obj.getMetadataMap());
        } else if ((s3Key.length() == 0) && bucket != null) {
            map.putAll(bucket.getMetadataMap());
        }
        map.keySet().removeAll(ignoreAttributeKeys);
        return map;
    }

    @Override
    protected void doSetAttribute(final String attrName, final Object value) throws Exception {
        // Values are cast to String. Changes are made on the cached model only; updateMetadata is
        // what sends object metadata to S3.
        if (s3Obj != null) {
            s3Obj.addMetadata(attrName, (String) value);
        } else if (s3Key.length() == 0) {
            this.bucket.addMetadata(attrName, (String) value);
        }
    }

    @Override
    protected OutputStream doGetOutputStream(boolean bAppend) throws Exception {
        // A new key gets a local S3Object so S3OutputStream has a target to write into.
        if (s3Obj == null) {
            createS3Object();
        }

        return new S3OutputStream(s3Obj, s3Service, this.bucket, bAppend);
    }

    /**
     * Builds an in-memory object for this key, with the current time as its modified date; nothing
     * is uploaded.
     */
    public void createS3Object() {
        s3Obj = new S3Object(this.bucket, s3Key);
        s3Obj.setLastModifiedDate(new Date());
    }

    /**
     * Each object's parent is the file system root, however many '/' segments its key has; the
     * root itself has none.
     */
    public FileObject getParent() throws FileSystemException {
        final FileObject root = getFileSystem().getRoot();
        if (root == this) {
            return null;
        }
        return root;
    }

    public boolean exists() throws FileSystemException {
        try {
            // Refreshes bucket and object state first. The root exists when the bucket is found,
            // and any other key when its details were fetched.
            doAttach();
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
        if (s3Key.length() == 0) {
            return bucket != null;
        } else {
            return s3Obj != null;
        }
    }

    public void setACL(AccessControlList acl) throws Exception {
        // Attaches first so the cached bucket is refreshed. The empty key sets the bucket ACL and
        // any other key sets the object ACL.
        doAttach();
        if (s3Key.length() > 0) {
            s3Service.putObjectAcl(bucketName, s3Key, acl);
        } else {
            s3Service.putBucketAcl(bucketName, acl);
        }
    }

    public AccessControlList getACL() throws ServiceException {
        if (s3Key.length() > 0) {
            return s3Service.getObjectAcl(bucketName, s3Key);
        } else {
            return s3Service.getBucketAcl(bucketName);
        }
    }

    public void updateMetadata() throws ServiceException, Exception {
        // The ACL is captured before updateObjectMetadata so it can be written back afterwards.
        // Without an attached object, only the ACL is rewritten.
        AccessControlList acl;
        if (s3Key.length() > 0) {
            acl = s3Service.getObjectAcl(bucketName, s3Key);
        } else {
            acl = s3Service.getBucketAcl(bucketName);
        }

        if (s3Obj != null) {
            s3Service.updateObjectMetadata(bucketName, s3Obj);
        }

        // reset the ACL after setting the metadata
        setACL(acl);
    }

    public S3Object getS3Object() {
        return s3Obj;
    }

    public S3Service getS3Service() {
        return s3Service;
    }

    /**
     * FileSelectInfo used by findFiles. The file is swapped for each child, and depth is always
     * reported as 0.
     */
    private static class S3FileSelectInfo implements FileSelectInfo {

        private FileObject baseFolder;
        private FileObject file;

        public S3FileSelectInfo(FileObject baseFolder) {
            this.baseFolder = baseFolder;
        }

        public FileObject getBaseFolder() {
            return baseFolder;
        }

        public FileObject getFile() {
            return file;
        }

        public void setFile(FileObject file) {
            this.file = file;
        }

        public int getDepth() {
            return 0;
        }
    }
}
