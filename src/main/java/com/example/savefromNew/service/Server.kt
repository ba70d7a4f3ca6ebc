/*
 * Runs a small NanoHTTPD server on localhost port 8080 that serves two fixed page paths. The
 * mobile_script page defines window.sf, whose show functions pass JSON.stringify of their rows to
 * an object named android. It also embeds an iframe that loads savefrom_response.html from this
 * same server, and that page returns whatever setSfResponse last stored. Any other path calls the
 * listener until the result flag is set, then gets an empty page.
 */
package com.example.savefromNew.service

import fi.iki.elonen.NanoHTTPD

import java.io.IOException

class Server : NanoHTTPD("localhost", 8080) {
    /**
     * While false, every request for an unlisted path calls the listener;
     * setMobileScriptResult(true) stops those calls.
     */
    private var mMobileScriptResult: Boolean = false
    private var mobileScriptResultListener: MobileScriptResultListener? = null
    /**
     * This is the body sent for savefrom_response.html, and it stays null until setSfResponse is
     * called.
     */
    private var mSfResponse: String? = null

    interface MobileScriptResultListener {
        fun getMobileScriptResult()
    }

    public override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        if (uri != null) {
            when ( uri) {
                "/android_asset/savefrom_response.html" -> return Response(this.mSfResponse)
                "/android_asset/mobile_script.html" -> return Response("<html>\n<head>\n    <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n</head>\n<body>\n<script type=\"text/javascript\">\nwindow.sf = {\n  finishRequest:function(){},\n  enableElement: function(){},\n  videoResult : {\n    showRows: function(rows, hosting) {\n      this.show(rows);\n    },\n    show: function(param){\n      android.getInfo(JSON.stringify(param));\n    }\n  },\n  result : {\n    showRows: function(rows, hosting) {\n      this.show(rows);\n    },\n    show: function(param){\n      android.getInfo(JSON.stringify(param));\n    }\n  },\n  audioResult : {\n    showRows: function(rows, hosting) {\n      this.show(rows);\n    },\n    show: function(param){\n      android.getInfo(JSON.stringify(param));\n    }\n  }\n};\n</script>\n<div id=\"sf_result\">hi there</div>\n<iframe name=\"sf_frame\" src=\"http://localhost:8080/android_asset/savefrom_response.html\"></iframe>\n</body>\n</html>")
            }
        }
        // Only a null uri or a path other than the two above reaches this point, and each such
        // request calls the listener again.
        if (!this.mMobileScriptResult && this.mobileScriptResultListener != null) {
            this.mobileScriptResultListener!!.getMobileScriptResult()
        }
        return Response("<html><head><meta name=\"viewport\" content=\"width=device-width, minimum-scale=0.1\"><title>favicon.ico (16×16)</title></head><body></body></html>")
    }

    fun setSfResponse(sfResponse: String?) {
        this.mSfResponse = sfResponse
    }


    fun setInterface(mobileScriptResultListener: MobileScriptResultListener?) {
        this.mobileScriptResultListener = mobileScriptResultListener
    }

    fun setMobileScriptResult(mobileScriptResult: Boolean) {
        this.mMobileScriptResult = mobileScriptResult
    }

    companion object {
        private var server: Server? = null
        /**
         * Builds one shared instance the first time and returns that same instance afterwards; it
         * only constructs the server, so listening still needs NanoHTTPD's start().
         */
        @Throws(IOException::class)
        fun getServer(): Server? {
            if (server == null) {
                setServer(Server())
            }
            return server
        }

        private fun setServer(server: Server) {
            Companion.server = server
        }
    }
}
