/*
 * Starts, cleanly shuts down or cleanly reboots a XenServer VM found by UUID, and reports the
 * outcome in a Properties object rather than throwing when the action fails. All three methods
 * follow the same path: look the VM up through the connection's client, read its record, store the
 * power state and name label, then try the action and put a message key under ERROR if it fails.
 * Errors from the lookup or the record read are not caught and pass to the caller.
 */
package com.calvodex.eum.xen.xenserver.vmactions;

import com.calvodex.eum.xen.xenserver.client.XenConnection;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;

import java.util.Properties;

public class XenServerVMActions {
	
	/**
	 * An unknown UUID or a null record returns empty properties. Only a VM that is not in RUNNING
	 * state is started, so for a running VM the result holds just its state and name.
	 */
	public static Properties startVM(final XenConnection connection, final String vmUUid) throws Exception {
		final Properties props = new Properties();
		VM vm = null;
		VM.Record vmRecord = null;
		vm = connection.getClient().getVMByUuid(vmUUid);
		if (vm != null) {
			vmRecord = vm.getRecord(connection.getConnection());
		}
		if (vmRecord != null) {
			final Types.VmPowerState vmState = vmRecord.powerState;
			props.setProperty("CURRENT_POWER_STATE", String.valueOf(vmState));
			props.setProperty("NAME", vmRecord.nameLabel);
			final String status = vmState.name();
			if (!status.equals(Types.VmPowerState.RUNNING.name())) {
				try {
					// Starts the VM unpaused (first flag false) with the force flag set. A failure
					// is stored as a message key and is not rethrown.
					vm.start(connection.getConnection(), false, true);
				} catch (Exception ex) {
					props.setProperty("ERROR", "am.vm.startaction.failure");
					ex.printStackTrace();
				}
			}
		}
		return props;
	}
	
	public static Properties stopVM(final XenConnection connection, final String vmUUid) throws Exception {
		final Properties props = new Properties();
		VM vm = null;
		VM.Record vmRecord = null;
		vm = connection.getClient().getVMByUuid(vmUUid);
		if (vm != null) {
			vmRecord = vm.getRecord(connection.getConnection());
		}
		if (vmRecord != null) {
			final Types.VmPowerState vmState = vmRecord.powerState;
			props.setProperty("CURRENT_POWER_STATE", String.valueOf(vmState));
			props.setProperty("NAME", vmRecord.nameLabel);
			try {
				// Shutdown is tried whatever the current state. A VM without PV drivers gets its
				// own message key, and any other failure gets a generic one.
				vm.cleanShutdown(connection.getConnection());
			} catch(final Types.VmMissingPvDrivers ex) {
				props.setProperty("ERROR", "xenserver.vmOperation.stop.pvError");
			}catch (Exception ex) {
				props.setProperty("ERROR", "am.vm.stopaction.failure");
				ex.printStackTrace();
			}
		}
		return props;
	}
	
	public static Properties restartVM(final XenConnection connection, final String vmUUid) throws Exception {
		final Properties props = new Properties();
		VM vm = null;
		VM.Record vmRecord = null;
		vm = connection.getClient().getVMByUuid(vmUUid);
		if (vm != null) {
			vmRecord = vm.getRecord(connection.getConnection());
		}
		if (vmRecord != null) {
			final Types.VmPowerState vmState = vmRecord.powerState;
			props.setProperty("CURRENT_POWER_STATE", String.valueOf(vmState));
			props.setProperty("NAME", vmRecord.nameLabel);
			try {
				// A reboot is only tried from RUNNING. Any other state records an error key
				// without calling the server.
				if(vmState.name().equals(Types.VmPowerState.RUNNING.name())){
					vm.cleanReboot(connection.getConnection());					
				}else{
					props.setProperty("ERROR", "xenserver.vmOperation.restartError");
				}
			} catch(final Types.VmMissingPvDrivers ex) {
				props.setProperty("ERROR", "xenserver.vmOperation.restart.pvError");
				ex.printStackTrace();
			}catch (Exception ex) {
				props.setProperty("ERROR", "am.vm.restartaction.failure");
				ex.printStackTrace();
			}
		}
		return props;
	}

}
