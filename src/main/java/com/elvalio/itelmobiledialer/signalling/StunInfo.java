package com.elvalio.itelmobiledialer.signalling;

import java.io.Serializable;

// What the switch lets this phone use, as saved in STUN_INFO.txt
public class StunInfo implements Serializable {
	/**
	 * Both fields start false, so nothing counts as allowed until the file sets them.
	 */
	public boolean VOIP;
	public boolean IM;
}
