package com.example.savefromNew.fragment

/**
 * Runs two seconds after the tutorial page started loading: the guide page gets no API request, so
 * its download button is enabled here, which shows the button guide.
 */
class TutorialClickedRunnable(private val fragment: BrowserFragment) : Runnable {
    override fun run() {
        if (fragment.guideStarted && fragment.view != null) fragment.setDownloadButtonEnabled()
    }
}
