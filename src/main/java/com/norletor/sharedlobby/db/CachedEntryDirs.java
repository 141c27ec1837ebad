package com.norletor.sharedlobby.db;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Контейнер для одиночного объекта, который отвечает за кеширование путей к папкам сессии.
 * Дает возможность добавлять в кеш пути, если требуется разместить файл сессии не в рабочей директории.
 */
public final class CachedEntryDirs {
    /**
     * The id-to-path cache is static, so every instance shares it. Paths found by the search end
     * with "/", while paths built here do not.
     */
    private static final String TAG = "CachedEntryDirs";
    private static final Map<Long, String> cachedEntryPaths = new HashMap<>();

    private static CachedEntryDirs sInstance = null;
    private static final String SEPARATOR = File.separator;
    private static final String HIDDEN_FILE_PREFIX = ".";
    /**
     * Working directory for new entries. It starts as the smart files dir and is accepted only
     * when it lies under that dir.
     */
    private String sNewEntryWorkingDir = LobbySQLiteStore.getSmartFilesDir();

    private CachedEntryDirs() {
    }

    /**
     * @return Singleton instance
     */
    public static CachedEntryDirs getInstance() {
        synchronized (CachedEntryDirs.class) {
            if (sInstance == null) {
                synchronized (CachedEntryDirs.class) {
                    if (sInstance == null) {
                        sInstance = new CachedEntryDirs();
                    }
                }
            }

            return sInstance;
        }
    }

    /**
     * Resolution order is cached path, then a search under parent, then a path in the working dir.
     * A cached path whose folder has vanished is resolved again. When the search finds nothing,
     * the returned working-dir path is not created here, so it may not exist yet.
     */
    public File findDirForEntry(File parent, long entryId) {
        File dir;
        // Entry folders are hidden, for example id 42 gives ".42". The search never descends into
        // hidden folders, so it does not look inside other entry folders.
        String dirName = HIDDEN_FILE_PREFIX + entryId;
        if (cachedEntryPaths.isEmpty()) {
            String createdPath = createAndGetDirWhenFound(parent, dirName);
            cachedEntryPaths.put(entryId, createdPath);
            return new File(createdPath);
        }

        String path = cachedEntryPaths.get(entryId);
        if (path == null) {
            try {
                path = findDestDirRecursivelyOrReturnCurrentDir(parent, dirName);
                cachedEntryPaths.put(entryId, path);
            } catch (Exception ex) {
                Log.e(TAG, "Cannot fetch '" + dirName + "' folder in '" + parent + "'. Using root dir for entry.", ex);
            }
        }

        // Here path is null only when the search threw. The entry folder is then created directly
        // under parent.
        if (path == null) {
            dir = createDirInRoot(parent, dirName + SEPARATOR);
            cachedEntryPaths.put(entryId, dir.getAbsolutePath());
            return dir;
        }

        dir = new File(path);

        if (dir.exists()) {
            return dir;
        }
        //если в кеше путь, а папки по этому пути не существует, значит нужно заново найти или создать папку
        String createdPath = createAndGetDirWhenFound(parent, dirName);
        cachedEntryPaths.put(entryId, createdPath);

        return new File(createdPath);
    }

    public void deleteEntryFromCache(long entryId) {
        cachedEntryPaths.remove(entryId);
    }

    public void setNewEntryWorkingDir(String sNewEntryWorkingDir, long entryId) {
        // An empty value, or one outside the smart files dir, falls back to the smart files dir.
        // An entry that is not yet cached is mapped to its own folder inside the working dir.
        if (TextUtils.isEmpty(sNewEntryWorkingDir) || !sNewEntryWorkingDir.startsWith(LobbySQLiteStore.getSmartFilesDir())) {
            sNewEntryWorkingDir = LobbySQLiteStore.getSmartFilesDir();
        }
        this.sNewEntryWorkingDir = sNewEntryWorkingDir;
        if (!cachedEntryPaths.containsKey(entryId)) {
            cachedEntryPaths.put(entryId, getPathForCurrentDir(HIDDEN_FILE_PREFIX + entryId));
        }
    }

    public void resetNewEntryWorkingDir() {
        sNewEntryWorkingDir = LobbySQLiteStore.getSmartFilesDir();
    }

    /**
     * Вызывать метод, когда entry записывается на диск.
     * Он проверит что папка entry в текущей рабочей папке, если нет, тогда создаст её там и запомнит в кеше
     * @param entryId идентификатор заметки
     */
    public void prepareEntryDir(long entryId) {
        // Only the cached location changes to a new folder in the working dir. Nothing here copies
        // files from the old folder.
        File nextEntryWorkingDir = new File(getEntryWorkingDir());
        File currFileDir = findDirForEntry(entryId);
        //если папка entry находится не в рабочей папке
        if (!nextEntryWorkingDir.getAbsolutePath().equals(currFileDir.getParent()) && nextEntryWorkingDir.exists()) {
            File entryDir = createDirInRoot(nextEntryWorkingDir, HIDDEN_FILE_PREFIX + entryId + SEPARATOR);
            cachedEntryPaths.put(entryId, entryDir.getAbsolutePath());
        }
    }

    public File findDirForEntry(long entryId) {
        return findDirForEntry(new File(LobbySQLiteStore.getSmartFilesDir()), entryId);
    }

    /**
     * The result of mkdirs is ignored, so the returned File may not exist.
     */
    private File createDirInRoot(File root, String dirName) {
        File file = new File(root, dirName);
        file.mkdirs();
        return file;
    }

    private String createAndGetDirWhenFound(File parent, String dirName) {
        // Creating parent first means listFiles below does not return null just because parent is
        // missing.
        parent.mkdirs();
        String path = null;

        try {
            path = findDestDirRecursivelyOrReturnCurrentDir(parent, dirName);
        } catch (Exception ex) {
            Log.e(TAG, "Cannot fetch '" + dirName + "' folder in '" + parent + "'. Using root dir for entry.", ex);
        }

        return path == null ? createDirInRoot(parent, dirName + SEPARATOR).getAbsolutePath() : path;
    }

    /**
     * Ищет папку по имени в текущей папке и рекурсивно в дочерних папках, затем если не нашел, возвращает путь к ней в рабочей папке
     * @param parent дирректория, которая является отправной точкой поиска
     * @param dirName имя искомой дирректории
     * @return путь искомой папки или если не нашел, путь к ней в рабочей папке
     * @throws Exception если возникло исключение при поиске
     */
    private String findDestDirRecursivelyOrReturnCurrentDir(File parent, String dirName) throws Exception {
        String currDestPath = findDestDirRecursively(parent, dirName);
        return currDestPath == null ? getPathForCurrentDir(dirName) : currDestPath;
    }

    /**
     * Ищет папку по имени в текущей папке и рекурсивно в дочерних папках.
     * Возвращает путь если папка найдена, иначе null
     * @param parent дирректория, которая является отправной точкой поиска
     * @param dirName имя искомой дирректории
     * @return путь искомой папки или null
     * @throws Exception если возникло исключение при поиске
     */
    private String findDestDirRecursively(File parent, String dirName) throws Exception {
        // listFiles gives null for a non-directory or an I/O error, and that case counts as not
        // found.
        File[] dirList = parent.listFiles();
        if (dirList == null) {
            return null;
        }
        try {
            for (File currFile : dirList) {
                String fileName = currFile.getName();
                if (currFile.isDirectory()) {
                    // The first match in listFiles order wins, and that order is unspecified.
                    if (fileName.equals(dirName)) {
                        return parent + "/" + fileName + "/";
                    }
                    //searching further if current dir is not hidden
                    if (!fileName.startsWith(HIDDEN_FILE_PREFIX) && !currFile.isHidden()) {
                        String nextPath = findDestDirRecursively(currFile, dirName);
                        if (nextPath != null) {
                            return nextPath;
                        }
                    }
                }
            }
            return null;
        } catch (StackOverflowError ex) {
            Log.e(TAG, "Too big deepness!", ex);
            throw new Exception(ex.getMessage());
        }
    }
    
    public String getEntryWorkingDir() {
        // Values outside the smart files dir are also replaced when read, not only when set.
        if (TextUtils.isEmpty(sNewEntryWorkingDir) || !sNewEntryWorkingDir.startsWith(LobbySQLiteStore.getSmartFilesDir())) {
            sNewEntryWorkingDir = LobbySQLiteStore.getSmartFilesDir();
        }
        return sNewEntryWorkingDir;
    }

    private String getPathForCurrentDir(String dirName) {
        return new File(getEntryWorkingDir(), dirName).getAbsolutePath();
    }
}
