// Stand-in for the base library's NeloReportOptions (com.naver.ads): written from the callers in this project.
package com.naver.ads

/** Crash-report options an initializer may hand over. This stand-in reports nothing, so it has no members. */
class NeloReportOptions
