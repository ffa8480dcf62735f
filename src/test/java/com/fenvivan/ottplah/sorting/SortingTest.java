package com.fenvivan.ottplah.sorting;

import static org.junit.Assert.assertEquals;

import com.fenvivan.ottplah.adapter.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SortingTest {

    private static Channel channel(String name) {
        Channel channel = new Channel();
        channel.setName(name);
        return channel;
    }

    private static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    @Test
    public void nameSortingIgnoresCase() {
        List<Channel> channels = new ArrayList<>(Arrays.asList(channel("beta"), channel("Gamma"), channel("alpha")));
        channels.sort(new AscNameComparator());
        assertEquals(Arrays.asList("alpha", "beta", "Gamma"), names(channels));
        channels.sort(new DescNameComparator());
        assertEquals(Arrays.asList("Gamma", "beta", "alpha"), names(channels));
    }
}
