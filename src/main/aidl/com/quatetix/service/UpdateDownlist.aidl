package com.quatetix.service;

interface UpdateDownlist {
	boolean updateDownloadList();
}
