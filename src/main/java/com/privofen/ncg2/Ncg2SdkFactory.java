package com.privofen.ncg2;

/**
 * <p><b>This is a factory for NCG2 Agent</b> 
 * </p>
 * 
 *
 */

public class Ncg2SdkFactory {
	
	
	/**
	 * Same singleton as Ncg2AgentImpl.getInstance(), captured when this class loads.
	 */
	private static Ncg2Agent mNcgAgent = Ncg2AgentImpl.getInstance();
	
	
	/**
	 * getNcgAgentInstance
	 * <p>
	 * Returns the Ncg2Agent instance.<br>
	 * 
	 * @return Ncg2Agent
	 *
	 */
	public static Ncg2Agent getNcgAgentInstance()
	{
		return mNcgAgent;
	}
	
}
