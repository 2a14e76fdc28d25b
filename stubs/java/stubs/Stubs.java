/*
 * Starts the stand-ins for the servers the app calls: the JogTracker site (sign-in, jogs, upgrade
 * check) and the Sasquatch file store, on the localhost ports of LocalConfig's environment 1.
 */
package stubs;

public final class Stubs implements AutoCloseable {
	public static final int JOGTRACKER_PORT = 55916;
	public static final int SASQUATCH_PORT = 60001;
	/** The app's own version code: by default the upgrade check finds nothing newer. */
	public static final int APP_VERSION_CODE = 110;

	public final JogTrackerSiteStub site;
	public final SasquatchStub sasquatch;

	private Stubs(int upgradeVersion) {
		site = new JogTrackerSiteStub(upgradeVersion);
		sasquatch = new SasquatchStub(site);
	}

	/** Starts both stubs; the upgrade check names the given version. */
	public static Stubs start(int upgradeVersion) throws Exception {
		Stubs stubs = new Stubs(upgradeVersion);
		stubs.site.listen(JOGTRACKER_PORT);
		try {
			stubs.sasquatch.listen(SASQUATCH_PORT);
		} catch (Exception e) {
			stubs.site.shutdown();
			throw e;
		}
		return stubs;
	}

	public static Stubs start() throws Exception {
		return start(Integer.getInteger("stubs.upgradeVersion", APP_VERSION_CODE));
	}

	@Override
	public void close() throws Exception {
		sasquatch.shutdown();
		site.shutdown();
	}

	/** Runs both stubs until the process is ended. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("JogTracker site stub on http://localhost:" + JOGTRACKER_PORT
				+ ", Sasquatch stub on http://localhost:" + SASQUATCH_PORT + "/api");
		Thread.currentThread().join();
	}
}
