// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource: hands out vertex buffers per render type; the stand-in's only count vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Counts the vertices added per render type until endBatch; flushed counts add to the totals. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new HashMap<>();
        private final Map<RenderType, Integer> flushed = new HashMap<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            int[] count = pending.computeIfAbsent(type, t -> new int[1]);
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    count[0]++;
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    return this;
                }
            };
        }

        public void endBatch(RenderType type) {
            int[] count = pending.remove(type);
            if (count != null) flushed.merge(type, count[0], Integer::sum);
        }

        /** Host side: vertices flushed so far for a render type. */
        public int flushedVertices(RenderType type) {
            return flushed.getOrDefault(type, 0);
        }
    }
}
