/*
 * STAND-IN for the GrowthPush SDK's handler that has pushes shown only as notifications.
 */
package com.growthpush.handler;

public class OnlyNotificationReceiveHandler {
}
