/*
 * Plain holder for an upload URL and album and user ids, set once by the constructor.
 */
package com.weltara.sdk.vk;

class VKServerUploadInfo 
{
    public String _uploadUrl;
    public int _albumId;
    public int _userId;
    public VKServerUploadInfo(String uploadUrl, int albumId, int userId)
    {
        this._uploadUrl = uploadUrl;
        this._albumId = albumId;
        this._userId = userId;
    }
}
