/*
 * Static helpers for file work on Android: copying streams, files and assets to disk, deleting
 * directory trees, hashing with MD5, reading asset text, unpacking zip archives and reporting font
 * files. writeStreamToFile is the shared copy loop that copyFile and copyAssetToFile hand their
 * opened streams to, and it closes the input as well as the output. Errors are caught and printed,
 * then signalled, where a method returns anything, through false, null, an empty string or a
 * message string rather than thrown. The external files directory path, ending in a slash, is the
 * base for font discovery.
 */
package com.cybelio.gamemaker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil
{
    // 拷贝文件，并统一使用FileOutputStream写文件
    static public boolean writeStreamToFile(InputStream ins, String filePath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[8192];
            int count = 0;
            // The loop ends on -1 at end of stream, and also on any read that returns zero bytes.
            while ((count = ins.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null)
                    fos.close();
                // The input is closed here even when opening the output failed, so callers never
                // close it themselves; true is still returned if a close throws.
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    static public boolean copyFile(String src, String dest) {
        try {
            // If the source cannot be opened, false is returned and no destination file is
            // created.
            InputStream in = new FileInputStream(new File(src));
            return writeStreamToFile(in, dest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static public void copyAssetToFile(Context context, String src, String dest)
    {
        try {
            InputStream ins = context.getAssets().open(src);
            // The boolean result is dropped, so a failed copy shows only in the log.
            writeStreamToFile(ins, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static public void deleteFile(String path)
    {
        File file = new File(path);
        file.delete();
    }

    static public void deleteRecursively(String path)
    {
        File f = new File(path);
        // A plain file or a missing path is left untouched; only an existing directory is emptied
        // and then removed.
        if (!f.isFile() && f.exists()) {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++) {
                File delFile;
                if (path.endsWith(File.separator))
                    delFile = new File(path + files[i]);
                else
                    delFile = new File(path + File.separator + files[i]);
                if (delFile.isFile()) {
                    // Children are addressed by joining with "/", which on Android is also
                    // File.separator.
                    FileUtil.deleteFile(path + "/" + delFile.getName());
                }
                if (delFile.isDirectory()) {
                    FileUtil.deleteRecursively(path + "/" + files[i]);
                }
            }
            // The directory is removed last, once its entries are gone, since delete does not
            // remove a non-empty directory.
            f.delete();
        }
    }

    static public String getAssetMd5(Context context, String fileName)
    {
        try {
            InputStream ins = context.getAssets().open(fileName);
            String md5 = computeMd5(ins);
            ins.close();
            return md5;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null comes back only when the asset cannot be opened; a hashing failure gives the empty
        // string from computeMd5.
        return null;
    }

    // 获取应用的外部文件目录，末尾带 /
    static public String getExternalDirPath(Context ctx)
    {
        // The trailing slash lets callers append a file name directly.
        return ctx.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    static public String computeMd5(InputStream ins)
    {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = ins.read(buffer, 0, 1024)) != -1) {
                messageDigest.update(buffer, 0, len);
            }

            ins.close();
            byte[] bytes = messageDigest.digest();
            // Signum 1 reads the 16 digest bytes as a positive number, so a first byte such as
            // 0xF3 gives hex digits rather than a minus sign.
            BigInteger bigInt = new BigInteger(1,bytes);
            return bigInt.toString(16);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    static public String readAssetText(Context ctx, String path) {
        String result = "";
        try {
            InputStream is = ctx.getAssets().open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer, "utf-8");

        } catch (IOException e) {
            e.printStackTrace();
            // On failure this message is returned instead of file text, so callers cannot tell an
            // error from content by the result type.
            result = "读取错误，请检查文件名";
        }
        return result;

    }

    // unzip zip file
    static public void unzip(String zipFile, String folder) {
        ZipInputStream zin = null;
        FileOutputStream fos = null;
        try {
            File targetFolder = new File(folder);
            if (!targetFolder.exists())
                targetFolder.mkdirs();
            // The canonical base, with links and ".." resolved, is what isInsideFolder compares
            // each entry against.
            String basePath = targetFolder.getCanonicalPath();
            zin = new ZipInputStream(new CheckedInputStream(new FileInputStream(zipFile), new CRC32()));
            File entry = null;
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                System.out.println(ze.getName());
                // The entry name is appended to folder with no separator, so folder is expected to
                // end with one, e.g. "/x/out/" + "a/b.txt".
                entry = new File(folder + ze.getName());
                // An entry whose resolved path leaves the target folder, such as "../a.txt", is
                // skipped and nothing is written for it.
                if (!isInsideFolder(basePath, entry)) {
                    zin.closeEntry();
                    continue;
                }
                if(ze.getName().endsWith("/")){
                    entry.mkdirs();
                }else {
                    //创建父文件夹(解压文件时，若不存在父文件夹，则出错)
                    entry.mkdirs();
                    // mkdirs above made the entry path itself a directory along with its missing
                    // parents; this removes that innermost directory again, leaving just the
                    // parents for createNewFile.
                    FileUtil.deleteRecursively(folder + ze.getName());
                    entry.createNewFile();
                    fos = new FileOutputStream(entry);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = zin.read(buffer)) != -1) {
                        fos.write(buffer,0,count);
                    }
                    fos.flush();
                    fos.close();
                }
                zin.closeEntry();
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (zin != null)
                    zin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private static boolean isInsideFolder(String basePath, File entry) throws IOException {
        String entryPath = entry.getCanonicalPath();
        // The separator is appended so a sibling such as "/out2" does not count as inside "/out".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return entryPath.equals(basePath) || entryPath.startsWith(prefix);
    }

    static public void registerFonts(Context context) {
        String path = getExternalDirPath(context);
        File dir = new File(path);
        // Only bare names are listed, from the external files directory.
        String[] files = dir.list();
        for (int i=0; i<files.length; ++i) {
            // A name needs at least five characters, e.g. "a.ttf"; only its last three are
            // compared, case ignored, so "FONT.OTF" counts.
            if (files[i].length() >= 5) {
                String ext = files[i].substring(files[i].length()-3);
                if (ext.equalsIgnoreCase("ttf") || ext.equalsIgnoreCase("otf")) {
                    MainController.instance.dawnAddFontName(files[i]);
                }
            }
        }
    }

}
