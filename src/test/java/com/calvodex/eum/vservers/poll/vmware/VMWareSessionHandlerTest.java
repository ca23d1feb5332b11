/*
 * Runs the session handler against a local HTTPS server that speaks the SOAP profile with fixed
 * credentials. One test logs in through main, reads the performance manager, updates the
 * performance intervals and logs out. The other expects a wrong password to raise InvalidLogin.
 */
package com.calvodex.eum.vservers.poll.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.stubs.virt.VirtHttpStandIn;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.VimPortType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the vSphere session handler against the SOAP profile of the HTTPS stand-in. */
class VMWareSessionHandlerTest {

    static VirtHttpStandIn vcenter;

    @BeforeAll
    static void start() throws Exception {
        vcenter = new VirtHttpStandIn("vmware", 0).credentials("administrator", "pw").start();
    }

    @AfterAll
    static void stop() {
        vcenter.stop();
    }

    @Test
    void loginPerfIntervalAndLogout() throws Exception {
        String port = String.valueOf(vcenter.getPort());
        // main is given host, port, user and password, and the session it opens is then found
        // through the singleton by host alone.
        VMWareSessionHandler.main(new String[] {"127.0.0.1", port, "administrator", "pw"});
        VMWareSessionHandler handler = VMWareSessionHandler.getInstance();
        VimPortType service = handler.getVimService("127.0.0.1");
        assertTrue(vcenter.vimSessions().contains("administrator"));
        assertEquals("PerfMgr", VMWareSessionHandler.getPerfMgr("127.0.0.1").get_value());

        handler.serverLoggedIn("127.0.0.1", service);
        // serverLoggedIn must have changed the server's interval stored under key 60 to 7200.
        assertEquals(7200, vcenter.vimPerfIntervals().get(60));

        handler.shutdownAction();
        // shutdownAction must leave the server with no open sessions.
        assertTrue(vcenter.vimSessions().isEmpty());
    }

    @Test
    void wrongPasswordIsInvalidLogin() {
        // The last argument is passed as true for a fresh login with the bad password.
        assertThrows(InvalidLogin.class, () -> VMWareSessionHandler.getInstance()
                .getVimService("127.0.0.1", String.valueOf(vcenter.getPort()), "administrator", "bad", true));
    }
}
