/*
 * Plain JUnit tests of FileUtil's file helpers, each working in its own temporary folder. They
 * cover unzipping that keeps entries inside the target folder, recursive delete, MD5 text and
 * copying a missing file. None of them needs Android or a running game.
 */
package com.cybelio.gamemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unzipSkipsEntriesThatLeaveTheFolder() throws Exception {
        File zip = temp.newFile("data.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // A folder entry, a normal file, and two entries whose paths climb out of the target
        // folder.
        for (String name : new String[]{"rom/", "rom/a.txt", "../outside.txt", "rom/../../up.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            // Folder entries carry no data; each file's content is its own name, so the read-back
            // can be checked.
            if (!name.endsWith("/"))
                out.write(name.getBytes());
            out.closeEntry();
        }
        out.close();
        File folder = temp.newFolder("out");
        // The destination is given with a trailing slash.
        FileUtil.unzip(zip.getPath(), folder.getPath() + "/");
        assertEquals("rom/a.txt", new String(Files.readAllBytes(new File(folder, "rom/a.txt").toPath())));
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
        // Both climbing entries would land in the temporary root if they were extracted, so their
        // absence shows they were skipped.
        assertFalse(new File(temp.getRoot(), "up.txt").exists());
    }

    @Test
    public void deleteRecursivelyRemovesAFolderTreeButNoPlainFile() throws Exception {
        File folder = temp.newFolder("tree", "inner");
        new File(folder, "leaf.txt").createNewFile();
        File plain = temp.newFile("plain.txt");
        // A plain file passed to the recursive delete stays.
        FileUtil.deleteRecursively(plain.getPath());
        assertTrue(plain.exists());
        FileUtil.deleteRecursively(new File(temp.getRoot(), "tree").getPath());
        assertFalse(new File(temp.getRoot(), "tree").exists());
    }

    @Test
    public void md5IsLowerCaseHexWithoutLeadingZeros() {
        // The MD5 of empty input is the standard d41d8cd98f00b204e9800998ecf8427e.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", FileUtil.computeMd5(new ByteArrayInputStream(new byte[0])));
        // The MD5 of "a" is 0cc175b9...: its leading zero is not printed.
        assertEquals("cc175b9c0f1b6a831c399e269772661", FileUtil.computeMd5(new ByteArrayInputStream("a".getBytes())));
    }

    @Test
    public void copyingAMissingFileFailsAndWritesNothing() {
        File dest = new File(temp.getRoot(), "copy.txt");
        // Copying a missing source returns false and does not create the destination.
        assertFalse(FileUtil.copyFile(new File(temp.getRoot(), "missing.txt").getPath(), dest.getPath()));
        assertFalse(dest.exists());
    }
}
