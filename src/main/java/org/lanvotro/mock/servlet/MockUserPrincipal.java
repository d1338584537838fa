package org.lanvotro.mock.servlet;

import java.security.Principal;

/**
 * Mock implementation of a simple java Principal class.
 * 
 */
public class MockUserPrincipal implements Principal
{
    /**
     * The name is stored as given, null included. Equality is by identity, since equals() is not
     * overridden.
     */
    public MockUserPrincipal(String name)
    {
        super();
        mName = name;
    }
    /**
     * @see java.security.Principal#getName()
     */
    public String getName()
    {
        return mName;
    }
    
    private String mName;
}
