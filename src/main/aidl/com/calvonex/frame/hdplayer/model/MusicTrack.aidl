package com.calvonex.frame.hdplayer.model;

parcelable MusicTrack;
