/*
 * Plain holder for the server, photo and hash strings, set by the constructor.
 */
package com.weltara.sdk.vk;

class VKFileUploadInfo
{
    public String _server;
    public String _photo;
    public String _hash;
    public VKFileUploadInfo(String server, String photo, String hash)
    {
        this._server = server;
        this._photo = photo;
        this._hash = hash;
    }
}
