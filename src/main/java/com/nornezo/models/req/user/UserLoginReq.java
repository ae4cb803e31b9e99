/*
 * Login request body whose public fields carry the account identifiers and the credentials.
 */
package com.nornezo.models.req.user;

import com.nornezo.models.req.RequestBody;

public class UserLoginReq extends RequestBody {
    public String uuid;
    public String username;
    public String password;
    public String email;
}
