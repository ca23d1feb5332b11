package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;

public class EUMSecurityUtil {


    /**
     * Equivalent to calling {@code safeReadObject(type, safeClasses, maxObjects, maxBytes, in, true)}
     *
     * @param type
     *            The expected type of the object that will be found in the <pre>in</pre> stream
     * @param safeClasses
     *            A list of classes that are allowed to be deserialized. The <pre>type</pre> is
     *            always automatically allowed.
     * @param maxObjects
     *            The maximum number of objects that are allowed to be read from the stream
     * @param maxBytes
     *            The maximum number of bytes to read from the stream
     * @param in
     *            An input stream from which the serialized form of the object will be read
     * @return The object read from <pre>in</pre>, or null if reading failed
     * @throws IOException
     *             An input reading error occurred
     * @throws ClassNotFoundException
     *             The stream contained an otherwise valid object whose type was not among those
     *             contemplated by this class
     */
    public static <T> T safeReadObject(final Class<?> type, final List<Class<?>> safeClasses, final long maxObjects,
            final long maxBytes, final InputStream in) throws ClassNotFoundException, IOException {
        return safeReadObject(type, safeClasses, maxObjects, maxBytes, in, true);
    }

    /**
     * Read a single serialised object from the given stream after checking that it is from a
     * specific set of allowed classes and that it does not consume too many bytes.
     *
     * @param type
     *            The expected type of the object that will be found in the <pre>in</pre> stream
     * @param safeClasses
     *            A list of classes that are allowed to be deserialized. The <pre>type</pre> is
     *            always automatically allowed.
     * @param maxObjects
     *            The maximum number of objects that are allowed to be read from the stream
     * @param maxBytes
     *            The maximum number of bytes to read from the stream
     * @param in
     *            An input stream from which the serialized form of the object will be read
     * @param closeStream
     *            Whether the <pre>in</pre> stream should be closed by this method
     * @return The object read from <pre>in</pre>, or null if reading failed
     * @throws IOException
     *             An input reading error occurred
     * @throws ClassNotFoundException
     *             The stream contained an otherwise valid object whose type was not among those
     *             contemplated by this class
     */
    @SuppressWarnings("unchecked")
    public static <T> T safeReadObject(final Class<?> type, final List<Class<?>> safeClasses, final long maxObjects,
            final long maxBytes, final InputStream in, final boolean closeStream)
            throws IOException, ClassNotFoundException {
        
        InputStream lis = new FilterInputStream(in) {

            private long len = 0L;

            @Override
            public int read() throws IOException {
                int val = super.read();
                if (val != -1) {
                    len += 1;
                    checkLength();
                }
                return val;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                int val = super.read(b, off, len);
                if (val > 0) {
                    this.len += val;
                    checkLength();
                }
                return val;
            }

            private void checkLength() throws IOException {
                if (len > maxBytes) {
                    throw new SecurityException(
                            "Security violation: attempt to deserialize too many bytes from stream. Limit is "
                                    + maxBytes);
                }
            }
        };


        ObjectInputStream ois;
        try {
        ois = new ObjectInputStream(lis) {
            private int objCount = 0;

            boolean resolveWasEnabled = this.enableResolveObject(true);

            @Override
            protected Object resolveObject(Object obj) throws IOException {
                ObjectHolder.getInstance().getLogger("REALBROWSERDC").fine("Objects details : Object Type : "+obj.getClass());
                if (maxObjects != -1 && objCount++ > maxObjects) {
                    throw new SecurityException(
                            "Security violation: attempt to deserialize too many objects from stream. Limit is "
                                    + maxObjects);
                }
                return super.resolveObject(obj);
            }

            @Override
            protected Class<?> resolveClass(final ObjectStreamClass osc)
                    throws IOException, ClassNotFoundException {
                final Class<?> clazz = super.resolveClass(osc);
                boolean isSafe = clazz.isArray()
                        || clazz.equals(type)
                        || clazz.equals(String.class)
                        || Number.class.isAssignableFrom(clazz)
                        || safeClasses.contains(clazz);
                if (isSafe) {
                    return clazz;
                } else {
                    throw new SecurityException(
                            "Security violation: attempt to deserialize unauthorized " + clazz);
                }
            }
        };
        } catch (IOException e) {
            if (closeStream) {
                try {
                    lis.close();
                } catch (IOException ce) {
                    // ignore, the original error is rethrown
                }
            }
            throw e;
        }

        try {
            return (T) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null && closeStream) {
                    ois.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static enum EUMFolders {

        RBM_SCREENSHOT_FOLDER(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "ScreenShots" + File.separator),
        RBM_JSON_FOLDER(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "Json" + File.separator),
        RBM_SCRIPT_DIRECTORY(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator),
        RBM_TEST_SCRIPT_DIRECTORY(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator + "Test" + File.separator),
        RBM_HTML_DIRECTORY(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "HTMLContent" + File.separator),
        RBM_SCRIPT_TP_DIRECTORY(System.getProperty("eum.home") + File.separator + "RealBrowser" + File.separator + "scripts" + File.separator + "tp" + File.separator),
        CONF_DIRECTORY(System.getProperty("eum.home") + File.separator + "conf" + File.separator),
        HTML_DIRECTORY(System.getProperty("eum.home") + File.separator + "html" + File.separator),
        APM_HTML_FOLDER("." + File.separator + "html" + File.separator);

        File folderPath = null;

        EUMFolders(String location) {
            folderPath = new File(location);
        }

        public String getCanonicalPath() throws IOException {
            return folderPath.getCanonicalPath();
        }

    }


    public static File getSecureFile(EUMFolders folder, String filename) throws Exception {

        return getSecureFile(folder, filename, false);
    }


    public static File getSecureFile(EUMFolders folder, String filename, boolean fullpath) throws Exception {

        File file = null;

        if (fullpath) {
            file = new File(filename);
        } else {
            file = new File(folder.getCanonicalPath(), filename);
        }

        // The file must be the folder itself or lie inside it, not in a sibling sharing its name prefix
        if (file != null && file.getCanonicalPath() != null
                && (file.getCanonicalPath().equals(folder.getCanonicalPath())
                        || file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))) {
           return file;
        } else {
            throw new IOException("EUMSecurityUtil.getSecureFile:: File location not as expected. \n"
                    + "Filename  : " + filename + "\n"
                    + "Folder    : " + folder.getCanonicalPath() + "\n"
                    + "Filepath  : " + file);
        }

    }

}
