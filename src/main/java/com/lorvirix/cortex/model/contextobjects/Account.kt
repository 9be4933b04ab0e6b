/*
 * Account objects reuse ObjectInstance unchanged; only the type differs.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject

class Account(json: JsonObject) : ObjectInstance(json)
