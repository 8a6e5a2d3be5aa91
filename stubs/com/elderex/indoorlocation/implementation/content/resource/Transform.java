// Stand-in for the SDK's map transform resource; no member of it is used.
package com.elderex.indoorlocation.implementation.content.resource;

public class Transform {
}
