/*
 * Reads and writes text files, derives a path's parent directory, creates missing parent folders
 * and deletes files or folder trees. writeFile calls createParentDirs, which relies on
 * getParentDirectory, so folders are made only for paths that contain a separator. I/O errors
 * while reading or writing surface as RuntimeException wrapping the IOException.
 */
package com.veltazo.greatsignal.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * @Class: FileUtil
 * @Description: 文件操作
 */

public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Any instantiation, even through reflection, throws, so the class is used only through its
     * static methods.
     */
    private FileUtil() {
        throw new AssertionError();
    }

    /**
     * 读取指定文件里的字符内容
     *
     * @param path      文件路径加完整的文件名
     * @param codeType  文件内容的编码，e.g. "UTF-8"
     * @return 文件内容：为空时返回""，文件路径不存在或者不是文件，返回null
     */
    public static StringBuilder readFile(String path,
                                         String codeType) {
        StringBuilder sb = null;
        File f = new File(path);
        // A missing path or a directory skips reading and returns null. An existing empty file
        // returns an empty builder.
        if (f != null && f.isFile()) {
            sb = new StringBuilder("");
            InputStreamReader read = null;
            BufferedReader br = null;
            try {
                // codeType must be a charset name Java knows. An unknown one throws
                // UnsupportedEncodingException, an IOException, and so ends up as
                // RuntimeException.
                read = new InputStreamReader(new FileInputStream(
                        f), codeType);
                br = new BufferedReader(read);

                String line = null;
                while ((line = br.readLine()) != null) {
                    // readLine strips line terminators and lines are rejoined with CRLF. No
                    // separator is added while the builder is still empty, so leading blank lines
                    // are dropped: a file "\n\nabc\n" yields "abc".
                    if (!sb.toString().equals("")) {
                        sb.append("\r\n");
                    }
                    sb.append(line);
                }
                br.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        throw new RuntimeException("IOException occurred. ", e);
                    }
                }
            }
        }
        // 读出文件内容
        return sb;
    }

    /**
     * 把字符内容写在了指定的文件里面
     *
     * @param path    文件路径加完整的文件名
     * @param content 文件内容
     * @param append  true：追加内容；false：重新写文件
     * @return true: success; false: failed.
     */
    public static boolean writeFile(String path, String content, boolean append) {
        boolean res = false;
        // Null or empty content returns false without touching the file, even when append is
        // false.
        if (!TextUtils.isEmpty(content)) {
            FileWriter fw = null;
            try {
                // Its boolean result is not checked. If the folder is still missing, the
                // FileWriter constructor throws and the error becomes a RuntimeException.
                createParentDirs(path);
                // FileWriter uses the platform default charset, not a caller-chosen one as
                // readFile allows.
                fw = new FileWriter(path, append);
                fw.write(content);
                fw.close();
                res = true;
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        throw new RuntimeException("IOException occurred. ", e);
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获取文件的父级路径
     *
     * @param filePath 文件名加完整的路径
     *                 path: c:/file1/MyFile.txt
     *                 return: c:/file1
     * @return 父级路径
     */
    public static String getParentDirectory(String filePath) {
        String parentDirPath = filePath;
        if (!TextUtils.isEmpty(parentDirPath)) {
            // Only File.separator splits the path. With no separator the parent is empty, and
            // "/a.txt" gives index 0 and so also "". Null or empty input is returned unchanged.
            int index = parentDirPath.lastIndexOf(File.separator);
            parentDirPath = (index == -1) ? "" : parentDirPath.substring(0, index);
        }
        return parentDirPath;
    }

    /**
     * create the folder for the specified file path, include multi-level folder.
     *
     * @param filePath filePath的父级路径必须有实际意义
     *                 path: c:/file1/MyFile.txt   // MyFile.txt是确定存在的
     * @return true: creatSuccess; false: creatFailed.
     */
    public static boolean createParentDirs(String filePath) {
        final String parentDirPath = getParentDirectory(filePath);
        boolean isSuccess;
        // An empty parent, as for "/a.txt" or a bare file name, reports failure without creating
        // anything.
        if (TextUtils.isEmpty(parentDirPath)) {
            return false;
        }
        File dirFolder = new File(parentDirPath);
        // If a regular file already sits at the parent path, mkdirs fails and false is returned.
        if (!dirFolder.exists() || !dirFolder.isDirectory()) {
            isSuccess = dirFolder.mkdirs();
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * delete specified file/folder recursively.
     *
     * @param fileOrDirPath specified a file or folder.
     * @return true: success; false: failed.
     */
    public static boolean deleteRecursively(String fileOrDirPath) {
        // Empty or nonexistent paths count as already deleted.
        if (TextUtils.isEmpty(fileOrDirPath)) {
            return true;
        }
        File fileOrDir = new File(fileOrDirPath);
        if (!fileOrDir.exists()) {
            return true;
        }

        boolean isSuccess;
        if (fileOrDir.isFile()) {
            isSuccess = fileOrDir.delete();
        } else if (fileOrDir.isDirectory()) {
            //先删除当前目录里面的东西
            // listFiles is null when the directory cannot be read.
            File[] files = fileOrDir.listFiles();
            // Results of deleting children are ignored. Any child left behind makes the final
            // delete of this directory fail, and that is what the method reports.
            for (File file : files == null ? new File[0] : files) {
                if (file.isFile()) {
                    //删除文件
                    file.delete();
                } else if (file.isDirectory()) {
                    //递归删除目录中的子目录下
                    deleteRecursively(file.getAbsolutePath());
                }
            }
            //再删除当前目录
            isSuccess = fileOrDir.delete();
        } else {
            // A path that exists but is neither a file nor a directory is reported as a failure.
            isSuccess = false;
        }
        return isSuccess;
    }
}
