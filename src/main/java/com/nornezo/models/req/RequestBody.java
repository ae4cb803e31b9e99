/*
 * Declares an empty class, RequestBody, that has no fields or methods.
 */
package com.nornezo.models.req;

@SuppressWarnings("serial")
public class RequestBody{
}
