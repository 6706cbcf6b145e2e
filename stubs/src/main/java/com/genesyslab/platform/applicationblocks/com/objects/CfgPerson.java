// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgPerson): a person (agent) of the Config
// Server, with the DBID of the agent's default place.
package com.genesyslab.platform.applicationblocks.com.objects;

public class CfgPerson {
    private Integer dbid;
    private String userName;
    private String employeeID;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private Integer placeDBID;

    public Integer getDBID() {
        return dbid;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Integer getPlaceDBID() {
        return placeDBID;
    }
}
