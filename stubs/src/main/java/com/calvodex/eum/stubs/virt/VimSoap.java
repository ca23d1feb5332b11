package com.calvodex.eum.stubs.virt;

import com.sun.net.httpserver.HttpExchange;

/** vSphere SOAP profile of VirtHttpStandIn (in progress). */
class VimSoap {
    VimSoap(VirtHttpStandIn s) {
    }

    VirtHttpStandIn.Reply call(HttpExchange ex, String body) {
        throw new UnsupportedOperationException();
    }
}
