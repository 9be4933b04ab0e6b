package com.lorvirix.cortex.notifications

/**
 * Bound in the Koin module; nothing calls a member of it yet. The backend's notifications are read
 * and cleared through the notifications commands.
 */
class NotificationsManager
