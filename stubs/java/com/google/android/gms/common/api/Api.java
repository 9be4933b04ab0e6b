// Stand-in for Play services' Api; the stand-in host serves every API.
package com.google.android.gms.common.api;

public class Api {
}
