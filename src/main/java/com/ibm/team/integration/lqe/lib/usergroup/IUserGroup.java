/*
 * Subtype of IRestResource for groups; it adds no methods of its own.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

public interface IUserGroup extends IRestResource {

}
