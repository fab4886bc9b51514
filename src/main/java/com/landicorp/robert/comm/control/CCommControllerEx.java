package com.landicorp.robert.comm.control;

/**
 * The controller an adapter makes for itself when it is given none.
 */
public class CCommControllerEx extends CCommController {

	/**
	 * Adds nothing to CCommController's default setup.
	 */
	public CCommControllerEx() {
		super();
	}
}
