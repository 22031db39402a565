package optional.download

import android.content.Context
import android.text.TextUtils
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.exception.DownloadHttpException
import com.ss.android.socialbase.downloader.utils.DownloadUtils
import org.json.JSONObject
import timber.log.Timber

/**
 * Stateless helpers that connect the download module's config, status and error types to the
 * underlying downloader and to event reporting.
 */
object DownloadHelper {

    /**
     * Returns the app-specific external "download" directory, creating it if absent, or null when
     * there is no context or external storage is unavailable.
     */
    fun getDownloadPath(context: Context?): String? {
        if (context == null) return null
        val dir = context.getExternalFilesDir("download")
        if (dir != null) {
            if (!dir.exists()) {
                try {
                    dir.mkdir()
                } catch (e: Exception) {
                    // A failure to create the directory is only logged; the path is still returned
                    // below.
                    Timber.tag("Download_Module").e(e)
                }
            }
            return dir.absolutePath
        }
        return null
    }

    /**
     * Sends one monitor event with the status in one object and url, sdk_open_id and error details
     * nested under an "extra" key.
     */
    fun reportDownloadStatus(status: Int, url: String, errorCode: Int? = null, errorMsg: String? = null) {
        val statusJson = JSONObject().put("status", status)
        val extraJson = JSONObject().apply {
            this.put("url", url)
            // Uses a non-null assertion, so a missing config service throws before any event is
            // sent.
            put("sdk_open_id", ModuleManager.getService(IGameSdkConfigService::class.java)!!.getUniqueId())
            // Error fields are attached only for status 1; with org.json, putting a null value
            // removes the key instead of storing null.
            if (status == 1) {
                this.put("error_code", errorCode)
                this.put("error_msg", errorMsg)
            }
        }
        val extraWrapper = JSONObject().put("extra", extraJson)
        // If the main internal service is absent, the event is silently dropped.
        ModuleManager.getService(IMainInternalService::class.java)
            ?.monitorEvent("gsdk_download_status_all", statusJson, null, extraWrapper)
    }

    /**
     * Converts a status snapshot into the module's data type; a null url or file name becomes an
     * empty string, while sizes and status pass through unchanged.
     */
    fun toDownloadData(info: DownloadStatusInfo?): DownloadData? {
        if (info == null) return null
        return DownloadData(
            info.getUrl() ?: "",
            info.getStatus(),
            info.getFileName() ?: "",
            info.getDownloadedSize(),
            info.getTotalSize()
        )
    }

    /**
     * Translates a downloader exception into the module's own code and message; a null exception
     * yields 9999 "error_unknown".
     */
    fun toErrorData(exception: BaseException?): ErrorData {
        if (exception == null) {
            return ErrorData(9999, "error_unknown")
        }
        
        // Map download error codes
        val errorData = when (exception.errorCode) {
            // Downloader error codes are checked first, so, for example, code 1047 becomes 4403
            // even when the exception is an HTTP exception.
            1001, 1028, 1029, 1035, 1037, 1063 -> 
                ErrorData(1999, "error_unknown_local_io")
            
            1005 -> 
                ErrorData(1104, "error_temp_file_not_exist")
            
            1006 -> 
                ErrorData(1001, "error_insufficient_space")
            
            1011 -> 
                ErrorData(3100, "error_https_data")
            
            1013 -> 
                ErrorData(3002, "error_only_wifi")
            
            1019 -> 
                ErrorData(3000, "error_no_access_network_permission")
            
            1022, 1041, 1042 -> 
                ErrorData(3299, "error_unknown_network_connection")
            
            1023, 1048 -> 
                ErrorData(3200, "error_network_time_out")
            
            1026, 1043, 1045, 1046, 1066 -> 
                ErrorData(2999, "error_unknown_local_except_io")
            
            1027 -> 
                ErrorData(2003, "error_cur_bytes_not_equals_total_bytes")
            
            1030 -> 
                ErrorData(1102, "error_save_path_create_failed")
            
            1031 -> 
                ErrorData(1101, "error_illegal_save_path")
            
            1034 -> 
                ErrorData(2001, "error_md5_invalid")
            
            1036 -> 
                ErrorData(1103, "error_temp_file_create_failed")
            
            1038 -> 
                ErrorData(1105, "error_temp_file_to_target_file_failed")
            
            1044 -> 
                ErrorData(2002, "error_total_bytes_zero")
            
            1047 -> 
                ErrorData(4403, "error_http_403")
            
            1049 -> 
                ErrorData(3001, "error_network_not_available")
            
            1050 -> 
                ErrorData(1000, "error_no_storage_permission")
            
            1052 -> 
                ErrorData(1002, "error_get_available_space")
            
            1053 -> 
                ErrorData(1106, "error_target_dir_mkdir_failed")
            
            1055 -> 
                ErrorData(3210, "error_unknown_host")
            
            1061 -> 
                ErrorData(3220, "error_protocol")
            
            1062 -> 
                ErrorData(3003, "error_url_invalid")
            
            1070 -> 
                ErrorData(2000, "error_pre_check_file_length_failed")
            
            else -> null
        }
        
        // Only codes not listed above fall through to the HTTP and network checks.
        if (errorData != null) {
            return errorData
        }

        // Handle HTTP status codes
        if (exception is DownloadHttpException) {
            // HTTP statuses map to 4000 plus the status for 401, 404, 416 and 500, so 404 gives
            // 4404; any other status gives 4999.
            return when (exception.httpStatusCode) {
                401 -> 
                    ErrorData(4401, "error_http_401")
                
                404 -> 
                    ErrorData(4404, "error_http_404")
                
                416 -> 
                    ErrorData(4416, "error_http_416")
                
                500 -> 
                    ErrorData(4500, "error_http_500")
                
                else -> 
                    ErrorData(4999, "error_unknown_http")
            }
        }
        
        // Check if it's a network error
        if (DownloadUtils.isNetworkError(exception)) {
            // Reached only for non-HTTP exceptions that the downloader's utilities classify as
            // network errors.
            return ErrorData(3999, "error_unknown_network")
        }
        
        return ErrorData(9999, "error_unknown")
    }

    /**
     * Collapses the downloader's raw status values into the module's status numbers; for example
     * -3 gives 2, and any unlisted value such as 3 gives 1.
     */
    fun mapDownloadStatus(status: Int): Int = when (status) {
        -7, -5, 0, 1 -> 0
        -6, -3 -> 2
        -4 -> 5
        -2 -> 4
        -1 -> 3
        5 -> 6
        7 -> 7

        else -> 1
    }

    /**
     * Resolves the same id the downloader would assign: the file path falls back to the default
     * download directory, and a non-empty taskKey takes precedence over the url as the key.
     */
    fun getDownloadId(downloadConfig: DownloadConfig): Int {
        var path = downloadConfig.filePath
        if (TextUtils.isEmpty(path)) {
            path = getDownloadPath(downloadConfig.context)
        }
        val url = if (!TextUtils.isEmpty(downloadConfig.taskKey)) downloadConfig.taskKey else downloadConfig.url
        return Downloader.getInstance(downloadConfig.context).getDownloadId(url, path)
    }


    /**
     * Builds one order-sensitive fingerprint of a config list by concatenating each url and file
     * path, hashing the MD5 hex string, and returning 0 if the MD5 result is empty.
     */
    fun hashDownloadConfigs(downloadConfigList: List<DownloadConfig>): Int {
        val builder = StringBuilder()
        for (downloadConfig in downloadConfigList) {
            builder.append(downloadConfig.url + downloadConfig.filePath)
        }
        val hex = DownloadUtils.md5Hex(builder.toString())
        return if (TextUtils.isEmpty(hex)) 0 else hex.hashCode()
    }

    /**
     * Reads the app label through its resource id; any thrown error, or a null context, makes it
     * return an empty string.
     */
    fun getAppName(context: Context?): String {
        try {
            if (context != null) {
                val packageName = context.packageName
                val info = context.packageManager.getPackageInfo(packageName, 0)
                return context.resources.getString(info.applicationInfo.labelRes)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return ""
    }

    /**
     * Result pair returned by toErrorData; errorMsg is nullable in the type, but each shown
     * mapping sets it.
     */
    data class ErrorData(val errorCode: Int, val errorMsg: String?)
}
