package com.calvodex.eum.stubs.virt;

/** XenServer XML-RPC profile of VirtHttpStandIn (in progress). */
class XenRpc {
    XenRpc(VirtHttpStandIn s) {
    }

    String call(String body) {
        throw new UnsupportedOperationException();
    }
}
