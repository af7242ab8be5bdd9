/*
 * Tracks a licensing grace period whose end time, in epoch milliseconds, is kept in two places: a
 * running GraceTimer and a generated jar under the given root path, where -1 means no end is
 * recorded. handleGrace reconciles the two stores and creates the timer. hasGraceEnded compares
 * whichever end is available with the current clock. resetGrace stops the timer and removes the
 * jar. inGracePeriod only reports whether the timer is running.
 */
package coldfusion.license.UsageAnalytics;

import coldfusion.license.LicenseInfo;
import coldfusion.license.UsageAnalytics.utils.GCProps;
import coldfusion.license.UsageAnalytics.utils.GenerateGPClass;
import coldfusion.license.UsageAnalytics.utils.GraceTimer;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.time.Instant;

public class GracePeriod {
	/**
	 * Jar file name, resolved against the rootPath argument that each method receives.
	 */
	public static String jarName = "cf-libgp.jar";

	public static void handleGrace(String rootPath, long time) {
		GCProps gcProps = new GCProps();
		String jarPath = rootPath + File.separator + jarName;
		long endTimefromTimer = 0;
		long endTimefromJar = 0;
		File jarFile = new File(jarPath);
		// After the end has passed, the timer is run only for a license service that is neither
		// developer nor evaluation edition; when there is no license service, the end is only
		// logged.
		if (hasGraceEnded(rootPath)) {
			if (ServiceFactory.getLicenseService() == null) {
				CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.endingGrace"));
			} else if (!ServiceFactory.getLicenseService().isDeveloper()
					&& !ServiceFactory.getLicenseService().getEdition().equalsIgnoreCase("evaluation")) {
				GraceTimer.getTimer(time).run();
			}
			return;

		} else {
			if (GraceTimer.isGraceTimerRunning()) {
				endTimefromTimer = GraceTimer.getEndTime();
				if (jarFile.exists()) {
					endTimefromJar = gcProps.load("", jarPath);
					// The running timer is authoritative: a jar holding a different end time is
					// deleted and regenerated from the timer's value.
					if (endTimefromJar != endTimefromTimer) {
						jarFile.delete();
						GenerateGPClass.generate(endTimefromTimer, jarPath);
					}
				} else {
					GenerateGPClass.generate(endTimefromTimer, jarPath);
				}
			} else {
				if (jarFile.exists()) {
					endTimefromJar = gcProps.load("", jarPath);
					// A jar with no recorded end (-1), or with an end later than time, is
					// rewritten with time, so the end can move earlier but never later. For
					// example, a jar holding 2000 with time 1500 is rewritten to 1500.
					if (endTimefromJar == -1 || endTimefromJar > time) {
						CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.startingGrace"));
						endTimefromJar = time;
					} else {
						CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.runningInGrace"));
					}
					GenerateGPClass.generate(endTimefromJar, jarPath);
				} else {
					CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.startingGrace"));
					GenerateGPClass.generate(time, jarPath);
					endTimefromJar = time;
				}
				// The timer is created with the reconciled end time; unlike the ended branch,
				// run() is not called here.
				GraceTimer.getTimer(endTimefromJar);
			}
		}
	}

	public static boolean resetGrace(String rootPath) {
		// Stop the existing grace timer
		if (GraceTimer.isGraceTimerRunning()) {
			GraceTimer.getTimer(0).stop();
		}

		String jarPath = rootPath + File.separator + jarName;
		File jarFile = new File(jarPath);
		if (jarFile.exists())
			jarFile.delete();
		// This second check is true only if the delete failed; the jar is then rewritten with -1
		// so it reads as having no grace end.
		if (jarFile.exists())
			GenerateGPClass.generate(-1, jarPath);
		if (ServiceFactory.getLicenseService() != null) {
			// Developer and evaluation installs get their current license key applied again after
			// the reset.
			if (ServiceFactory.getLicenseService().isDeveloper()
					|| ServiceFactory.getLicenseService().getEdition().equalsIgnoreCase("evaluation")) {
				// Re-apply the current license key
				ServiceFactory.getLicenseService().setLicenseKey(ServiceFactory.getLicenseService().getLicenseKey());
			}
		}

		CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.resettingGrace"));
		return true;
	}

	public static boolean inGracePeriod() {

		if (GraceTimer.isGraceTimerRunning()) {
			return true;
		}
		return false;
	}

	public static boolean hasGraceEnded(String rootPath) {
		GCProps conf = new GCProps();
		String jarPath = rootPath + File.separator + jarName;
		File jarFile = new File(jarPath);
		// -1 means no end is known, which counts as not ended.
		long endTimefromJar = -1;
		// A running timer's end time takes precedence over the value stored in the jar.
		if (inGracePeriod()) {
			endTimefromJar = GraceTimer.getEndTime();
		} else if (jarFile.exists()) {
			endTimefromJar = conf.load("", jarPath);
		}
		if (endTimefromJar != -1 && endTimefromJar < Instant.now().toEpochMilli())
			return true;
		return false;
	}
}
