/*
 * Holds one drawing layer: its strokes, a visibility flag and a display name. A Kryo serializer
 * writes and reads these three fields.
 */
package com.dortatix.drawingsketch;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.List;

class Layer {

    List<Stroke> strokes = new ArrayList<>();
    boolean visible = true;
    String name = "Layer";

    @Override
    public String toString() {
        // Appends + for a visible layer and - for a hidden one after the name.
        return String.format(Utils.LCLFMT,"Layer [%s] %s",name, visible?"+":"-");
    }

    public static class LayerSerializer extends Serializer<Layer> {

        @Override
        public void write(Kryo k, Output output, Layer layer) {
            k.writeObject(output,layer.strokes);
            output.writeBoolean(layer.visible);
            output.writeString(layer.name);
        }

        @Override
        public Layer read(Kryo k, Input input, Class<Layer> type) {
            Layer layer = new Layer();
            // Fields are read in the same order write emits them: strokes, visibility, name.
            // Changing the order on one side only would misread saved data.
            layer.strokes = k.readObject(input,ArrayList.class);
            layer.visible = input.readBoolean();
            layer.name = input.readString();
            return layer;
        }
    }
}
