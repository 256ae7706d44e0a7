package com.calvonex.smart.guilin.m

import android.os.Environment
import com.calvonex.smart.guilin.m.util.DatabaseFileUtil

/** The update server (and exhibit pack host); every path below is a getter so nothing is cached. */
const val SERVER_URL = "http://127.0.0.1:8765/"

const val url = SERVER_URL + "files/GuiLin.zip"

/** 1 Chinese, 2 English (set by LanguageUtil). */
var CURRENT_LANGUAGE_TYPE = 1

@Suppress("DEPRECATION")
val BASE_PATH: String get() = Environment.getExternalStorageDirectory().absolutePath + "/.GuiLin/"

private val languageFolder: String get() = if (CURRENT_LANGUAGE_TYPE != 2) "CHINESE/" else "ENGLISH/"

val exhibitPath: String get() = BASE_PATH + languageFolder + "exhibit/"

val BASE_CHINESE_EXHIBITION_PATH: String get() = BASE_PATH + "CHINESE/exhibition/"
val BASE_ENGLISH_EXHIBITION_PATH: String get() = BASE_PATH + "ENGLISH/exhibition/"
val exhibitionPath: String get() = BASE_PATH + languageFolder + "exhibition/"

val BASE_CHINESE_MUSEUM_PATH: String get() = BASE_PATH + "CHINESE/museum/"
val BASE_ENGLISH_MUSEUM_PATH: String get() = BASE_PATH + "ENGLISH/museum/"
val museumPath: String get() = BASE_PATH + languageFolder + "museum/"

val BASE_PUBLIC_PATH: String get() = BASE_PATH + "public/"
val mapPath: String get() = BASE_PUBLIC_PATH + "map/"

/** The database inside the unzipped exhibit pack. */
val ZIP_DB_PATH: String get() = BASE_PATH + "database/resource.db"

/** The database that LitePal opens. */
val REAL_DB_PATH: String
    get() = DatabaseFileUtil.getDbFilePath(App.instance) + "/" + DatabaseFileUtil.databaseName
