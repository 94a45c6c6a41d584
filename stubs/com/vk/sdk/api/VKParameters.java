// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: a request's parameters.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
}
