// Plain stand-in for the Verve ad SDK's ad response.
package com.vervewireless.advert;

public class AdResponse {
}
