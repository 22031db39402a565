package optional.download

import com.google.gson.annotations.SerializedName

class SettingsResponse {
    @SerializedName("message")
    private var message: String? = null

    @SerializedName("data")
    var data: SettingsData? = null
        private set

    /**
     * True only when the JSON "message" equals "success" in any letter case; a null or absent
     * message gives false.
     */
    fun isSuccess(): Boolean {
        return "success".equals(this.message, ignoreCase = true)
    }

    class SettingsData {
        @SerializedName("settings")
        var settings: Any? = null
            private set

        /**
         * Typed as Any, so Gson fills it with whatever JSON shape arrives.
         */
        @SerializedName("vid_info")
        var vidInfo: Any? = null
            private set
    }
}
