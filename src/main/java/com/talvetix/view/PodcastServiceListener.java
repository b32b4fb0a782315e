package com.talvetix.view;

import com.talvetix.template.MediaServiceListener;

/**
 * Media listener for podcasts that adds the seekDone callback.
 */
public interface PodcastServiceListener extends MediaServiceListener
{
	// plus methods defined in MediaServiceListener
	public void seekDone();
}
