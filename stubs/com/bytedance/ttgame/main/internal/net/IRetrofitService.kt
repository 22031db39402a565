// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.main.internal.net

import g.wrapper.baselib.ttnet.hc

interface IRetrofitService {
    /** A client for [baseUrl] whose `create(api)` gives the API interface over TTNet. */
    fun createNewRetrofit(baseUrl: String): hc
}
