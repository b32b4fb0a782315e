// Plain stand-in for the Verve ad SDK's error.
package com.vervewireless.advert;

public class AdError {
}
