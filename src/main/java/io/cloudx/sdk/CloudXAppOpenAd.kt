/*
 * App-open ad type, a fullscreen ad typed to its own listener.
 */
package io.cloudx.sdk

interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
