/*
 * Holds one Transform in a public field that callers can read and reassign; the constructor stores
 * whatever reference it is given.
 */
package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.implementation.content.resource.Transform;

public class TransformHolder
{

    private static final String TAG = TransformHolder.class.getSimpleName();
    public Transform transform;
    
    public TransformHolder(Transform transform)
    {
        this.transform = transform;
    }
}
