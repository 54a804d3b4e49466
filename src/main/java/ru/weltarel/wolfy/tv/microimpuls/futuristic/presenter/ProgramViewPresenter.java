package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.widget.AdapterView;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

// SKELETON: to be written by the program guide job.
public class ProgramViewPresenter extends BasePresenter<Object, ProgramFragment> {

    @Override
    protected void initView() {
    }

    public void setChannelId(int channelId) {
    }

    public void onProgramListItemClick(AdapterView<?> parent, int position) {
    }

    @Subscribe
    public void onEvent(OutFullscreenEvent event) {
    }
}
