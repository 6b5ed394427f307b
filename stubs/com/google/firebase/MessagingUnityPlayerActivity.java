/*
 * Stand-in for Firebase's Unity messaging activity, which no registry serves. Its push-message
 * forwarding is a service that is not rebuilt here, so it adds nothing to UnityPlayerActivity.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{
}
