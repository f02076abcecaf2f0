package com.obvivio.jdbc.oracle;

/**
 * Pool of parameter objects that is reused between executions; reset keeps the objects and only
 * rewinds the count.
 */
public class OracleInternalParameterSet
{
	static private String footprint = "$Revision:   1.5.1.0  $";

	public OracleInternalParameter[] paramSet = null;

	private int m_numParams;

	static final int PARAM_ELEMENT_GROWTH_SIZE = 5;

	/**
	 * The OracleInternalParameterSet object going to be reused.
	 */ 
	public void reset ()
	{
		m_numParams = 0;
	} 

	/**
	 * get a to be reused item
	 */
	public OracleInternalParameter getAvailableParameter ()
	{
		// A reused entry keeps its type info and buffers from the last use; only m_baseParameter
		// is cleared.
		OracleInternalParameter internalParameter;
		
		// allocate the parameter array
		if ( paramSet == null )
		{
			paramSet = new OracleInternalParameter [PARAM_ELEMENT_GROWTH_SIZE];

			// create a new parameter element
			internalParameter = new OracleInternalParameter();
		}
		else
		{
			// grow array size
			if ( m_numParams >= paramSet.length ) {
				// Growth happens only when the array is full, so nothing is lost. Example: 5 used
				// gives a new length of 10.
				growParamArray();
				internalParameter = new OracleInternalParameter();
			}
			else
			{
				internalParameter = paramSet [m_numParams];

				if ( internalParameter == null )
				{
					internalParameter = new OracleInternalParameter();
				}
				else
				{
					internalParameter.m_baseParameter = null;
				}
			}
		}

		++m_numParams;
		paramSet [m_numParams -1] = internalParameter;
		
		return internalParameter;
	}

	/**
	 * check if the object is empty
	 */
	public boolean isEmpty()
	{
		// A set that was reset counts as empty even though its array and objects are kept.
		if ( paramSet == null || m_numParams == 0)
			return true;
		return false;
	}

	/**
	 * grow the array by PARAM_ELEMENT_GROWTH_SIZE elements
	 */
	public void growParamArray() 
	{
		OracleInternalParameter[] newParamSet;
		int i;
		
		if ( paramSet == null ) 
		{
			paramSet = new OracleInternalParameter[PARAM_ELEMENT_GROWTH_SIZE];                     
		} 
		else 
		{
			//following logic is used to grow the parameter array 
			newParamSet = new OracleInternalParameter [m_numParams + PARAM_ELEMENT_GROWTH_SIZE];
			for ( i = 0; i < m_numParams; ++i )
				newParamSet [i] = paramSet [i];
			
			paramSet = newParamSet;
		}
	}

	/**
	 * Get the number of elements used
	 */
	public int getNumParams()
	{
		if( paramSet == null )
			return 0;

		return m_numParams;
	}	
}
