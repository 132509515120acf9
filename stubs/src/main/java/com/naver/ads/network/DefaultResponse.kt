// Stand-in for the base library's DefaultResponse (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

/** The response of a plain request whose body nobody reads (trackers). */
class DefaultResponse internal constructor()
