/*
 * Has no fields or methods and serves only as a type.
 */
package com.nornezo.models.datas;

public class FilterInfo {
}
