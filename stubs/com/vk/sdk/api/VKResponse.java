// Stand-in for the VK SDK (VK sign-in and wall posts), which no registry serves: a successful answer.
package com.vk.sdk.api;

public class VKResponse {
}
