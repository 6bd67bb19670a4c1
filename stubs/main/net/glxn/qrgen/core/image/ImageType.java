package net.glxn.qrgen.core.image;

// Stand-in for QRGen's image formats (QRGen is served only from JitPack): only the one the code uses.
public enum ImageType {
    PNG
}
