/*
 * Holds the file patterns PboBuilder writes to include.txt and passes to AddonBuilder through
 * -include.
 */
package duda.a3.pbo;

public class PboPluginExtension {
	private String whiteList = "*.p3d,*.paa,*.sqf,*.h,*.jpg,*.rtm,*.cfg,*.ogg,*.rvmat";

	public String getWhiteList() {
		return whiteList;
	}

	public void setWhiteList(String whiteList) {
		this.whiteList = whiteList;
	}
}
