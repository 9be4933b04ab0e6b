package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault

/**
 * Whether the study asks for an invitation, or the fault that kept the answer from coming; with
 * neither set, the study does not say.
 */
class GetRequireInviteResponse(val requireInvite: Boolean?, val fault: Fault?)
