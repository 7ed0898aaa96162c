// Stand-in for com.fenriro.sdk.types.TransformedMask of the native face-AR SDK: the metadata the
// native side pairs with a GPU mask (TransformedMaskGpu). Nothing in the app reads its fields.
package com.fenriro.sdk.types

class TransformedMask
