package de.bralevel.dashface.scripting;

/**
 * Bridge class from scripting to java.
 */
public interface ICallbackBridge {
	/**
	 * Calls a javascript function.
	 * 
	 * @param functionCommand
	 *            The constructed javascript function command
	 */
	void callFunction(String functionCommand);
}
